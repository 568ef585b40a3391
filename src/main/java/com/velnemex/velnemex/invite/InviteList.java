/*
 * Wraps a list of InviteContact objects with add, remove and lookup by dataId; callers also read
 * and change the public list directly.
 */
package com.velnemex.velnemex.invite;

import java.util.ArrayList;

class InviteList {
    public ArrayList<InviteContact> inviteArrayList = new ArrayList<InviteContact>();

    public InviteList() {}

    public int getCount() {
        return inviteArrayList.size();
    }

    public void addContact(InviteContact contact) {
        inviteArrayList.add(contact);
    }

    public void removeContact(InviteContact contact) {
        // ArrayList.remove uses equals, which InviteContact leaves as reference identity, and
        // removes the first match only.
        inviteArrayList.remove(contact);
    }

    public InviteContact getContact(int dataId) {
        // A linear scan returns the first entry whose dataId parses to the given int, or null if
        // none does.
        int total = getCount();
        int i = 0;
        InviteContact ret = null;

        while (i < total) {
            InviteContact contact = inviteArrayList.get(i);
            if (Integer.parseInt(contact.dataId) == dataId) {
                ret = contact;
                break;
            }
            i++;
        }
        return ret;
    }
}
