/*
 * Runs a deferred setSelectionFromTop on the owner's list view to the given index and pixel
 * offset, discarding any IllegalStateException the call throws.
 */
package com.drabevan.midmessenger;

class ScrollRunnable implements Runnable {

    final int scrollToIndex;
    final int topOffset;
    final ChatListView owner;

    ScrollRunnable(ChatListView owner, int scrollToIndex, int topOffset) {
        this.owner = owner;
        this.scrollToIndex = scrollToIndex;
        this.topOffset = topOffset;
    }

    @Override
    public void run() {
        try {
            this.owner.listView.setSelectionFromTop(scrollToIndex, topOffset);
        } catch (IllegalStateException ignored) { }
    }
}
