package io.github.drarivan.fodder;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a folder of the test's as the system's document provider would; a document id is the
 * file's absolute path.
 */
public class TestDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "io.github.drarivan.fodder.test.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Robolectric's resolver calls this form, where the platform's passes the Bundle form. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal signal) {
        return query(uri, projection, (Bundle) null, signal);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {"root_id"});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        add(cursor, new File(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File child : new File(parentDocumentId).listFiles()) add(cursor, child);
        return cursor;
    }

    private static void add(MatrixCursor cursor, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
