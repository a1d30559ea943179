/*
 * Manages the folder "webdav" under the app's private files directory, shown as a list of file
 * names. refresh reads the folder again, sorts the names and switches between the list and the
 * empty caption; it runs on start, on resume, after delete-all and on a folder-changed message. A
 * tap on a row opens that file through a FileProvider content URI in whichever app handles its
 * type.
 */
package element;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.core.content.FileProvider;

import app.element.PublicFilesPresenter;

/**
 * The files downloaded from the WebDAV stores (the app's files folder "webdav"): lists them,
 * opens one, deletes them all.
 */
public class DownloadedFilesController {
    private final Activity activity;
    /**
     * The names shown in the list; the ArrayAdapter holds this same list, so refresh changes it in
     * place.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private LinearLayout listViewLayout;
    private LinearLayout deleteAllLayout;
    private LinearLayout noItemsLayout;

    public DownloadedFilesController(Activity activity) {
        this.activity = activity;
    }

    /**
     * The folder is created on every call when missing, so callers can list or write into it right
     * away.
     */
    public static File getDownloadsDir(Context context) {
        File dir = new File(context.getFilesDir(), "webdav");
        dir.mkdirs();
        return dir;
    }

    /** Opens a downloaded file in an app that shows its type. */
    public static void openFile(Activity activity, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        // The content URI comes from the FileProvider whose authority is the package name plus
        // ".fileprovider". The read grant lets the receiving app open it.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Нет приложения, чтобы открыть " + file.getName(), Toast.LENGTH_LONG).show();
        }
    }

    public void init(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllLayout,
                     TextView deleteAllCaption, ListView listView, LinearLayout noItemsLayout,
                     LinearLayout noItemsCaptionLayout, TextView noItemsText) {
        this.listViewLayout = listViewLayout;
        this.deleteAllLayout = deleteAllLayout;
        this.noItemsLayout = noItemsLayout;
        deleteAllCaption.setText("Удалить все файлы");
        noItemsText.setText("Загруженных файлов нет");
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        // Positions match names because the list is filled only from names; the file is rebuilt
        // from the downloads folder and the tapped name.
        listView.setOnItemClickListener((parent, view, position, id) ->
                openFile(activity, new File(getDownloadsDir(activity), names.get(position))));
        // Deleting starts only after the confirmation dialog's positive button; Cancel just closes
        // the dialog.
        deleteAllLayout.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setMessage("Удалить все загруженные файлы с устройства?")
                .setPositiveButton("Удалить", (dialog, which) -> deleteAll())
                .setNegativeButton("Отмена", null).show());
    }

    private void deleteAll() {
        File[] files = getDownloadsDir(activity).listFiles();
        if (files != null) {
            // Only entries directly in the folder are deleted, and each delete result is ignored.
            // The list is then read again, so it shows whatever is left.
            for (File file : files)
                file.delete();
        }
        refresh();
    }

    private void refresh() {
        // Before init there is no adapter or layout to update, so an early start or message does
        // nothing.
        if (adapter == null)
            return;
        names.clear();
        String[] files = getDownloadsDir(activity).list();
        if (files != null) {
            // The sort ignores case, so "b.pdf" and "A.txt" are listed as "A.txt", "b.pdf".
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(files));
        }
        adapter.notifyDataSetChanged();
        // With no files, the list and the delete-all row are hidden and the empty caption is
        // shown; otherwise the other way round.
        listViewLayout.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        deleteAllLayout.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        noItemsLayout.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void onStartAction() {
        refresh();
    }

    /** Back on the screen: a file may have been downloaded meanwhile. */
    public void onResumeAction() {
        refresh();
    }

    /** A files screen changed a folder (a download among others): the list is read again. */
    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == PublicFilesPresenter.MSG_FOLDER_CHANGED)
            refresh();
        return false;
    }
}
