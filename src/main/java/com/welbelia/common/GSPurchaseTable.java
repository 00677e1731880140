/*
 * Keeps the table in memory as one static list of string arrays shared by every caller, and every
 * read or write of it goes through a method synchronized on the class. LoadPurchaseTable must run
 * first: it stores the context that UpdatePurchaseTable writes with, and it fills the rows that
 * the lookup, getters and setters address by row number. The setters change memory only, and
 * nothing reaches disk until UpdatePurchaseTable is called.
 */
package com.welbelia.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welbelia.player.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/* The game's purchase table: a row of item id, name, price, state and consumable for each item, tab-separated.
 * The shipped table is res/raw/purchasetable.txt; UpdatePurchaseTable saves it in the app's private files,
 * and a later start reads the saved table in its place. */
public class GSPurchaseTable {
    private static final String TAG = "GSPurchaseTable";
    private static final String FILE_NAME = "purchasetable.txt";
    private static final int ID = 0, NAME = 1, PRICE = 2, STATE = 3, CONSUMABLE = 4;

    private static final List<String[]> _rows = new ArrayList<String[]>();
    /**
     * Application context kept so that a save needs no caller-supplied context; it is null until
     * the first load, so a load must come before any save.
     */
    private static Context _context;

    public static synchronized void LoadPurchaseTable(Context context) {
        _context = context.getApplicationContext();
        // Clearing first means a second load, as from a new activity, replaces the rows instead of
        // appending to them.
        _rows.clear();
        try {
            // Once a saved file exists it is read instead of the shipped resource, so edits to the
            // shipped table are not seen on that install.
            InputStream in = context.getFileStreamPath(FILE_NAME).exists()
                    ? context.openFileInput(FILE_NAME)
                    : context.getResources().openRawResource(R.raw.purchasetable);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Blank lines are skipped and take no row number. The -1 limit keeps trailing
                // empty fields, so "a\tb\t\t\t" gives five fields and [STATE] works; without it,
                // only two fields would remain.
                if (!line.isEmpty()) {
                    _rows.add(line.split("\t", -1));
                }
            }
            reader.close();
        } catch (IOException e) {
            // A read failure is only logged, and rows read before it stay in the table.
            Log.e(TAG, e.toString());
        }
    }

    public static synchronized void UpdatePurchaseTable() {
        try {
            // MODE_PRIVATE replaces the file, so each save rewrites every row.
            Writer writer = new OutputStreamWriter(_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), "UTF-8");
            for (String[] row : _rows) {
                // Tab-joined and newline-ended: the same format LoadPurchaseTable splits.
                writer.write(TextUtils.join("\t", row) + "\n");
            }
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static synchronized int GetRowForItemId(String itemId) {
        for (int row = 0; row < _rows.size(); row++) {
            // The first matching row wins if ids repeat. The stored id is the receiver, so a null
            // itemId matches nothing and gives -1.
            if (_rows.get(row)[ID].equals(itemId)) {
                return row;
            }
        }
        return -1;
    }

    public static synchronized String GetItemState(int row) {
        // row must be a valid index; the -1 from a failed lookup throws IndexOutOfBoundsException
        // here, unlike in the setters.
        return _rows.get(row)[STATE];
    }

    public static synchronized boolean IsConsumable(int row) {
        // Only "true", in any letter case, counts as consumable; any other text, empty included,
        // gives false.
        return Boolean.parseBoolean(_rows.get(row)[CONSUMABLE]);
    }

    public static void SetItemName(int row, String name) {
        Set(row, NAME, name);
    }

    public static void SetItemPrice(int row, String price) {
        Set(row, PRICE, price);
    }

    public static void SetItemState(int row, String state) {
        Set(row, STATE, state);
    }

    private static synchronized void Set(int row, int column, String value) {
        // Row -1, the lookup's not-found value, is ignored, so setting an unknown item does
        // nothing; other out-of-range rows still throw.
        if (row >= 0) {
            _rows.get(row)[column] = value;
        }
    }
}
