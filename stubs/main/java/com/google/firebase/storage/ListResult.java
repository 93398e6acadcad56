package com.google.firebase.storage;

import java.util.List;

/**
 * Stand-in (see FirebaseStorage): the objects a listAll found.
 */
public class ListResult {

    private final List<StorageReference> mItems;

    ListResult(List<StorageReference> items) {
        mItems = items;
    }

    public List<StorageReference> getItems() {
        return mItems;
    }
}
