/*
 * Plain holder of a single option value string.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxOption {

    String value;
}
