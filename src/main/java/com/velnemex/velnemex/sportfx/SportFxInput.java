/*
 * Plain holder for one input field: label, type, name and parameters.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxInput {
    String label;
    String inputType;
    String name;
    SportFxInputParams inputParams;
}
