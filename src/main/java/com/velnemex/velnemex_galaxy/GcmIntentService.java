/*
 * Places the shared notifications GcmIntentService under this package's name, unchanged.
 */
package com.velnemex.velnemex_galaxy;

public class GcmIntentService extends com.velnemex.velnemex.notifications.GcmIntentService {
}
