/*
 * Callback the adapter fires when a contact row is checked or unchecked.
 */
package com.velnemex.velnemex.invite;

abstract class ContactChangeListener {
    abstract void onContactAdded(InviteContact contact);
    abstract void onContactRemoved(InviteContact contact);
}
