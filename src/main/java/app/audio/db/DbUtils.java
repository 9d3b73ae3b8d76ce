package app.audio.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains utility methods to work with SQLite databases.
 */
public class DbUtils {

    /**
     * Combine two selection clauses
     */
    public static String appendSelection(@Nullable String selection, @Nullable String selectionToAppend) {
        // Each side is wrapped in parentheses so an OR inside one side cannot bind across the AND.
        // Example: "a" and "b" give "(a) AND (b)". If one side is empty, the other side is
        // returned as is, possibly null.
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(selectionToAppend)) {
                selection = "(" + selection + ") AND (" + selectionToAppend + ")";
            }
        } else {
            selection = selectionToAppend;
        }
        return selection;
    }

    /**
     * Adds a new selection argument into existing selection arguments array
     */
    public static String[] mergeSelectionArg(@Nullable String selection, @Nullable String[] selectionArgs) {
        // The value is put before the existing arguments, matching a "?" added at the front of the
        // selection.
        if (TextUtils.isEmpty(selection)) return selectionArgs;
        return mergeSelectionArrays(new String[]{selection}, selectionArgs);
    }

    /**
     * Add new selection arguments into existing selection arguments
     */
    public static String[] mergeSelectionArgs(@Nullable String[] arrayOne, @Nullable List<String> listOther) {
        // A null list returns arrayOne itself; both null gives null. Order is kept: ["a"] plus
        // ["b","c"] gives ["a","b","c"].
        if (listOther == null) return arrayOne;
        String[] newArray;
        if (arrayOne != null) {
            List<String> list = new ArrayList<>(Arrays.asList(arrayOne));
            list.addAll(listOther);
            newArray = list.toArray(new String[list.size()]);
        } else {
            newArray = new String[listOther.size()];
            newArray = listOther.toArray(newArray);
        }
        return newArray;
    }

    /**
     * Add new selection arguments into existing selection arguments
     */
    public static String[] mergeSelectionArrays(@Nullable String[] arrayOne, @Nullable String[] arrayOther) {
        // A null second array returns the first array itself, not a copy.
        if (arrayOther == null) return arrayOne;
        return mergeSelectionArgs(arrayOne, Arrays.asList(arrayOther));
    }

    /**
     * Performs an insert or update on the database
     *
     * @param sqlDb                   SQLiteDatabase to work with
     * @param table                   Name of the table where the action should be attempted
     * @param selection               Selection clause that's used when attempting to find a matching row(s)
     * @param selectionArgs           Arguments of the selection clause
     * @param values                  ContentValues to be inserted/updated
     * @param excludeFieldsForUpdate  String array of column names whose values should be ignored when updating existing entries
     * @return                        -1 if there was an error. 1 if an insert occurred. 0 if an update occurred
     */
    public static int insertOrUpdate(@Nullable SQLiteDatabase sqlDb, String table, @Nullable String selection, String[] selectionArgs, @NonNull final ContentValues values, @Nullable final String[] excludeFieldsForUpdate) {
        // Checks whether any row matches and only then writes. This is two statements, so callers
        // must serialize calls for the same key.
        if (sqlDb == null) return -1;

        long rowCount = DatabaseUtils.queryNumEntries(sqlDb, table, selection, selectionArgs);
        if (rowCount == 0) {
            long result = sqlDb.insert(table, null, values);
            return result == -1 ? -1 : 1;
        } else {
            // Remove the fields that must not be updated from the values
            if (excludeFieldsForUpdate != null) {
                for (String fieldToRemove : excludeFieldsForUpdate) {
                    // This removes the fields from the caller's ContentValues, not from a copy.
                    values.remove(fieldToRemove);
                }
            }

            // Every matching row is updated, and 0 is returned whatever the affected row count.
            // Exceptions from update reach the caller, while insert reports failure as -1.
            sqlDb.update(table, values, selection, selectionArgs);
            return 0;
        }
    }
}
