/*
 * Lists WebDAV folders through WebDavClient on background tasks and shows the result in views
 * handed over by initViews, which must run before load does anything. Each listing takes a new
 * generation number, so answers that come back after a newer load or after stop are dropped.
 * Changes to the store go through perform, which retries after asking for a login on 401, then
 * re-lists the folder and broadcasts MSG_FOLDER_CHANGED so other presenters on the same folder
 * re-list too. The copy/cut clipboard is static and shared by every instance, while the Back
 * history is a stack of earlier folder addresses kept per instance.
 */
package app.element;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import app.animation.AsyncTaskBase;
import app.animation.CopyMoveDialog;
import app.animation.DelayedRunner;
import app.animation.FolderDialogs;
import app.animation.PathUtils;
import app.animation.Prefs;
import app.animation.WebDavCredentialsDialog;
import app.animation.WebDavOpener;
import element.DownloadedFilesController;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.WebDavDownloadedFilesActivity;

/**
 * One WebDAV folder on a screen (the files tab of a user or element, the WebDAV link screen):
 * lists it, opens folders and goes up or back, creates folders, renames, deletes, uploads a
 * picked file, downloads and opens a file, copies or cuts and pastes (asking on a name clash),
 * and asks for the store's login and password when it answers 401.
 */
public class PublicFilesPresenter {
    /** Sent when a folder's content changed (obj: its address; arg1: the sender) to other screens showing it. */
    public static final int MSG_FOLDER_CHANGED = 12001;

    /**
     * Folder shown first; load creates the pathList folders only when it lists this exact address.
     */
    public String startUrl;
    /**
     * Folder listed now; openUrl pushes the old value onto pagesHistory before changing it.
     */
    public String currentUrl;
    /**
     * When set, the upper bound for going up and the base for the caption's path.
     */
    public String topParentUrl;
    /**
     * Earlier folders, pushed by openUrl and popped by Back. Going up also pushes, so Back after
     * Up returns to the deeper folder.
     */
    public Stack<String> pagesHistory;
    public int folderMode;
    public int elementId;
    public int elementType;
    public int settingIndex = -1;
    /**
     * True only when a setting index of zero or above was given; top() then reads that setting's
     * saved address.
     */
    public boolean hasSettingIndex = false;

    private final BaseActivity activity;
    private String title;
    /**
     * Folders created in list order when the start folder answers 404; null turns that off.
     */
    private ArrayList<String> pathList;

    /** A copied or cut file or folder waiting to be pasted (on any files screen). */
    private static WebDavClient.Entry clipEntry;
    /**
     * Together with clipEntry, this is static, so a cut made on one files screen pastes on
     * another; onStart refreshes the bar to show it.
     */
    private static boolean clipCut;

    private final ArrayList<WebDavClient.Entry> entries = new ArrayList<WebDavClient.Entry>();
    private ArrayAdapter<WebDavClient.Entry> adapter;
    /**
     * Each load takes ++generation and its answer is applied only while the number still matches.
     * For example, folder A's request gets 3, the user opens B and gets 4, and A's late answer
     * with 3 is ignored.
     */
    private int generation = 0;
    /**
     * Starts true and is false only between onResume and onPause; broadcast changes re-list only
     * while resumed.
     */
    private boolean paused = true;

    private LinearLayout listViewLayout;
    private LinearLayout upFolderLayout;
    private LinearLayout copyMoveLayout;
    private TextView pasteText;
    private ListView listView;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaptionText;
    private TextView captionText;
    private LinearLayout noFilesLayout;
    private TextView noFilesCaptionText;
    private RelativeLayout uploadLayout;
    private LinearLayout preloaderLayout;

    public PublicFilesPresenter(BaseActivity activity, String title, String startUrl, String currentUrl,
                                Stack<String> pagesHistory, String topParentUrl, ArrayList<String> pathList,
                                int elementId, int elementType, int folderMode) {
        this.activity = activity;
        this.title = title;
        this.startUrl = startUrl;
        // An empty or null current folder falls back to the start folder.
        this.currentUrl = currentUrl != null && currentUrl.length() > 0 ? currentUrl : startUrl;
        this.pagesHistory = pagesHistory != null ? pagesHistory : new Stack<String>();
        this.topParentUrl = topParentUrl;
        this.pathList = pathList;
        this.elementId = elementId;
        this.elementType = elementType;
        this.folderMode = folderMode;
    }

    /** The store of a WebDAV setting: going up stops at its address. */
    public void setSettingIndex(int index) {
        settingIndex = index;
        hasSettingIndex = index >= 0;
    }

    public void initViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout,
                          LinearLayout copyMoveLayout, ListView listView, LinearLayout noItemsLayout,
                          LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText, TextView captionText,
                          ImageView menuButton, LinearLayout noFilesLayout, LinearLayout noFilesCaptionLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadLayout, ImageView uploadButton,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.listViewLayout = listViewLayout;
        this.upFolderLayout = upFolderLayout;
        this.copyMoveLayout = copyMoveLayout;
        this.listView = listView;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaptionText = noItemsCaptionText;
        this.captionText = captionText;
        this.noFilesLayout = noFilesLayout;
        this.noFilesCaptionText = noFilesCaptionText;
        this.uploadLayout = uploadLayout;
        this.preloaderLayout = preloaderLayout;

        // The adapter works on the entries list itself, so entries must be refilled and the
        // adapter notified together.
        adapter = new ArrayAdapter<WebDavClient.Entry>(activity, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WebDavClient.Entry entry = adapter.getItem(position);
                // A folder tap navigates and so is recorded for Back; a file tap downloads and
                // opens the file without leaving the folder.
                if (entry.folder)
                    openUrl(entry.url);
                else
                    download(entry.url, entry.name);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showEntryMenu(adapter.getItem(position));
                return true;
            }
        });
        upFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canGoUp())
                    openUrl(PathUtils.getParent(currentUrl));
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });

        TextView upText = new TextView(activity);
        upText.setText("Наверх");
        upText.setPadding(20, 20, 20, 20);
        upFolderLayout.addView(upText);

        pasteText = new TextView(activity);
        pasteText.setPadding(20, 20, 20, 20);
        pasteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste();
            }
        });
        TextView cancelText = new TextView(activity);
        cancelText.setText("Отмена");
        cancelText.setPadding(20, 20, 20, 20);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared clipboard, so each screen's bar hides once it is refreshed.
                clipEntry = null;
                refreshClipBar();
            }
        });
        // A weight of 1 with zero width lets the paste text fill the row and leaves the cancel
        // text at its end.
        copyMoveLayout.addView(pasteText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        copyMoveLayout.addView(cancelText);
        refreshClipBar();
        refreshCaption();
        noItemsCaptionText.setText("Папка пуста");
        // Everything but the list starts hidden; load decides which parts to show from the answer.
        noItemsLayout.setVisibility(View.GONE);
        noFilesLayout.setVisibility(View.GONE);
        preloaderLayout.setVisibility(View.GONE);
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    /** The screen shows again: the clipboard bar follows a copy or cut made on another screen. */
    public void onStart() {
        refreshClipBar();
    }

    public void onResume() {
        paused = false;
        // Re-lists on every resume, so changes made while the screen was hidden appear.
        load();
    }

    public void onPause() {
        paused = true;
        CopyMoveDialog.dismiss();
        WebDavCredentialsDialog.dismissDialog();
        FolderDialogs.dismissDialog();
    }

    /** The screen is hidden: answers of requests still running are dropped. */
    public void stop() {
        // Makes every running listing stale, so its onPostExecute returns before touching the
        // views.
        generation++;
    }

    public void onConfigurationChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        refreshCaption();
    }

    /** Back: the folder shown before this one; false when there is none. */
    public boolean onBackPressed() {
        if (pagesHistory.isEmpty())
            return false;
        // Popping without pushing keeps repeated Back presses walking further back instead of
        // bouncing between two folders.
        currentUrl = pagesHistory.pop();
        load();
        return true;
    }

    /** Another screen changed the folder this one shows: it is listed again. */
    public boolean handleMessage(Message msg) {
        // The change must come from another presenter (arg1 holds the sender's identity hash),
        // this one must be resumed, and the folder address must match exactly, trailing slash
        // included.
        if (msg != null && msg.what == MSG_FOLDER_CHANGED && msg.arg1 != System.identityHashCode(this)
                && !paused && currentUrl != null && currentUrl.equals(msg.obj))
            load();
        // Returns false so the message still reaches other handlers.
        return false;
    }

    /** The screen now shows another element's (or mode's) folder. */
    public void updateElement(int elementId, String startUrl, String currentUrl, String topParentUrl, Element element) {
        this.elementId = elementId;
        if (element != null)
            this.elementType = element.getType();
        this.startUrl = startUrl;
        this.currentUrl = currentUrl != null ? currentUrl : startUrl;
        // Without an explicit top folder, going up stops at the new start folder.
        this.topParentUrl = topParentUrl != null ? topParentUrl : startUrl;
        // The old addresses belong to the previous element, so Back must not lead to them.
        pagesHistory.clear();
        refreshCaption();
        load();
    }

    /** The folder's title, the folders leading to it (made when missing) and its mode. */
    public void setFolder(String title, ArrayList<String> pathList, int folderMode) {
        this.title = title;
        this.pathList = pathList;
        this.folderMode = folderMode;
    }

    // ---- listing and moving around --------------------------------------------------------

    private String top() {
        // Order of precedence: an explicit top folder, then the address saved for the WebDAV
        // setting, then the start folder.
        if (topParentUrl != null && topParentUrl.length() > 0)
            return topParentUrl;
        if (hasSettingIndex) {
            String base = Prefs.getString("webdav", "setting_" + settingIndex + "_url", "", true);
            if (base.length() > 0)
                return base;
        }
        return startUrl;
    }

    private static String trim(String url) {
        // Removes one trailing slash, so "/d/a/" and "/d/a" compare as equal.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private boolean canGoUp() {
        String top = trim(top());
        String current = trim(currentUrl);
        // With top "/d" and current "/d/x/", the trimmed "/d/x" starts with "/d" and differs from
        // it, so going up is allowed; at "/d" itself it is not.
        return top != null && current != null && current.startsWith(top) && !current.equals(top);
    }

    private void openUrl(String url) {
        if (url == null)
            return;
        if (currentUrl != null)
            pagesHistory.push(currentUrl);
        currentUrl = url;
        load();
    }

    private void refreshCaption() {
        if (captionText == null)
            return;
        String text = title == null ? "" : title;
        String top = trim(top());
        String current = trim(currentUrl);
        // With top "/d" and current "/d/a%20b/", the caption becomes the title followed by " /a
        // b", the part below the top decoded.
        if (top != null && current != null && current.startsWith(top) && current.length() > top.length())
            text += " " + Uri.decode(current.substring(top.length()));
        captionText.setText(text);
    }

    private void showUnavailable(String text) {
        entries.clear();
        adapter.notifyDataSetChanged();
        listViewLayout.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);
        // The up bar stays usable here, so a folder that cannot be read can still be left.
        upFolderLayout.setVisibility(canGoUp() ? View.VISIBLE : View.GONE);
        noFilesCaptionText.setText(text);
        noFilesLayout.setVisibility(View.VISIBLE);
    }

    /** Lists the current folder; the folders leading to the start folder are made when it is missing. */
    public void load() {
        if (adapter == null)
            return;
        refreshCaption();
        if (currentUrl == null || currentUrl.length() == 0) {
            showUnavailable("Файлы недоступны");
            return;
        }
        // The address is captured so that a later change of currentUrl cannot alter what this
        // request lists or where its result is applied.
        final String url = currentUrl;
        final int request = ++generation;
        // Only the start folder, and only when a path list was given, gets the create-and-retry
        // treatment.
        final boolean makeMissing = pathList != null && url.equals(startUrl);
        preloaderLayout.setVisibility(View.VISIBLE);
        new AsyncTaskBase() {
            WebDavClient.Result result;

            @Override
            protected Void doInBackground(Void... params) {
                result = WebDavClient.list(url);
                // On 404 every folder in the path list is created in order, with their results
                // ignored, and the folder is listed once more.
                if (result.code == 404 && makeMissing) {
                    for (String folder : pathList)
                        WebDavClient.createFolder(folder);
                    result = WebDavClient.list(url);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                if (request != generation)
                    return;
                preloaderLayout.setVisibility(View.GONE);
                // On 401 the user is asked for a login: acceptance re-lists, and cancelling shows
                // the no-access state.
                if (result.code == 401) {
                    askCredentials(url, new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            showUnavailable("Нет доступа к файлам");
                        }
                    });
                } else if (result.code == 207 && result.isFile) {
                    // A link to a file: its folder is shown and the file is opened.
                    currentUrl = PathUtils.getParent(url);
                    // This load takes a newer generation, and the parent is set without a history
                    // push, so Back skips the file link.
                    load();
                    download(url, PathUtils.getName(url));
                } else if (result.code == 207) {
                    entries.clear();
                    entries.addAll(result.entries);
                    adapter.notifyDataSetChanged();
                    noFilesLayout.setVisibility(View.GONE);
                    listViewLayout.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.VISIBLE);
                    // A 207 answer with no entries shows the list frame with the "folder is empty"
                    // caption.
                    noItemsLayout.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                    upFolderLayout.setVisibility(canGoUp() ? View.VISIBLE : View.GONE);
                    refreshClipBar();
                } else {
                    // A 404 gets its own text; any other code shows the client's error text.
                    showUnavailable(result.code == 404 ? "Папка не найдена" : "Файлы недоступны: " + result.error);
                }
            }
        }.execute();
    }

    // ---- requests that change the store ---------------------------------------------------

    private interface Request {
        /**
         * Called on the background thread of perform's task; an IOException becomes a failed
         * Result.
         */
        WebDavClient.Result run() throws IOException;
    }

    private void askCredentials(final String url, final Runnable retry, final Runnable onCancel) {
        WebDavCredentialsDialog.showCredentialsDialog(activity, new WebDavCredentialsDialog.CredentialsCallback() {
            @Override
            public void onResult(int result, String login, String password) {
                // Result 0 stores the login for this address and retries. Any other result runs
                // onCancel, and perform passes null there, so a cancelled retry just stops.
                if (result == 0) {
                    WebDavClient.setCredentials(url, login, password);
                    retry.run();
                } else if (onCancel != null) {
                    onCancel.run();
                }
            }
        });
    }

    /** Runs request in the background; on success done runs, then the folder is listed again. */
    private void perform(final String url, final Request request, final Runnable done, final String failure) {
        preloaderLayout.setVisibility(View.VISIBLE);
        new AsyncTaskBase() {
            WebDavClient.Result result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    result = request.run();
                } catch (IOException e) {
                    // A thrown IOException becomes a Result that carries its message, which the
                    // failure toast appends.
                    result = new WebDavClient.Result();
                    result.error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                preloaderLayout.setVisibility(View.GONE);
                if (result.code == 401) {
                    // The same request runs again after the login is entered, and this repeats as
                    // long as the store answers 401 and the user keeps entering credentials.
                    askCredentials(url, new Runnable() {
                        @Override
                        public void run() {
                            perform(url, request, done, failure);
                        }
                    }, null);
                } else if (result.ok()) {
                    // done runs before the re-list, so a cut is cleared from the bar before the
                    // folder is shown again.
                    if (done != null)
                        done.run();
                    // Uses the folder shown when the answer arrives, which may differ from the one
                    // shown when the request began.
                    folderChanged(currentUrl);
                } else {
                    Toast.makeText(activity, failure + (result.error == null ? "" : ": " + result.error),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void folderChanged(String folderUrl) {
        load();
        // Marks the message with this presenter's identity hash, so its own handleMessage ignores
        // it while others on the same folder re-list.
        DelayedRunner.sendMessage(MSG_FOLDER_CHANGED, System.identityHashCode(this), 0, folderUrl);
    }

    /** The names in the folder, lower-cased as FolderDialogs compares them. */
    private Set<String> existingNames() {
        // Lower-casing makes clash checks ignore case, so "A.txt" and "a.txt" count as the same
        // name.
        HashSet<String> names = new HashSet<String>();
        for (WebDavClient.Entry entry : entries)
            names.add(entry.name.toLowerCase());
        return names;
    }

    private String childUrl(String name, boolean folder) {
        // Appends the encoded name to the current address as it stands, adding a slash for
        // folders; with "/d/" and a folder named x this gives "/d/", the encoded x, then "/".
        return currentUrl + PathUtils.encode(name) + (folder ? "/" : "");
    }

    public void createFolder() {
        FolderDialogs.showFolderNameDialog(activity, existingNames(), new FolderDialogs.NameCallback() {
            @Override
            public void accept(String name) {
                final String url = childUrl(name, true);
                perform(url, new Request() {
                    @Override
                    public WebDavClient.Result run() {
                        // Runs on the background thread; success re-lists and broadcasts through
                        // perform.
                        return WebDavClient.createFolder(url);
                    }
                }, null, "Не удалось создать папку");
            }
        }, null);
    }

    private void rename(final WebDavClient.Entry entry) {
        Set<String> names = existingNames();
        // The entry's own name is removed from the taken set, so keeping it, or only changing its
        // case, passes the check.
        names.remove(entry.name.toLowerCase());
        FolderDialogs.showEditFolderDialog(activity, "Переименовать", entry.name, freeName(names), new FolderDialogs.NameCallback() {
            @Override
            public void accept(String name) {
                final String destination = childUrl(name, entry.folder);
                perform(entry.url, new Request() {
                    @Override
                    public WebDavClient.Result run() {
                        // Both flags are false, which means a move that must not overwrite; the
                        // entry's address is the one offered to the login dialog on 401.
                        return WebDavClient.transfer(entry.url, destination, false, false);
                    }
                }, null, "Не удалось переименовать");
            }
        });
    }

    /** Takes a name neither empty nor among names (lower-cased); a refusal is told as the new-folder dialog tells it. */
    private FolderDialogs.NameValidator freeName(final Set<String> names) {
        return name -> {
            // An empty name is refused first; otherwise a case-insensitive match among the taken
            // names is refused. Any refusal is shown as a toast.
            String refusal = name.isEmpty() ? "Имя не может быть пустым"
                    : names.contains(name.toLowerCase()) ? "Это имя уже занято" : null;
            if (refusal != null)
                Toast.makeText(activity, refusal, Toast.LENGTH_LONG).show();
            return refusal == null;
        };
    }

    private void delete(final WebDavClient.Entry entry) {
        new AlertDialog.Builder(activity).setMessage("Удалить \"" + entry.name + "\"?")
                .setPositiveButton("Удалить", (dialog, which) -> perform(entry.url, new Request() {
                    @Override
                    public WebDavClient.Result run() {
                        return WebDavClient.delete(entry.url);
                    }
                }, null, "Не удалось удалить"))
                .setNegativeButton("Отмена", null).show();
    }

    private void showEntryMenu(final WebDavClient.Entry entry) {
        // Index 0 differs by entry kind; 1 is rename, 2 copy, 3 cut, and 4 reaches delete through
        // the default branch.
        final String[] actions = entry.folder
                ? new String[] {"Открыть", "Переименовать", "Копировать", "Вырезать", "Удалить"}
                : new String[] {"Скачать", "Переименовать", "Копировать", "Вырезать", "Удалить"};
        new AlertDialog.Builder(activity).setTitle(entry.name).setItems(actions, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (entry.folder)
                        openUrl(entry.url);
                    else
                        download(entry.url, entry.name);
                    break;
                case 1:
                    rename(entry);
                    break;
                case 2:
                case 3:
                    clipEntry = entry;
                    // Only index 3 marks a cut; a copy keeps the source in place after pasting.
                    clipCut = which == 3;
                    refreshClipBar();
                    break;
                default:
                    delete(entry);
            }
        }).show();
    }

    private void refreshClipBar() {
        if (copyMoveLayout == null)
            return;
        // The bar is shown only while something is on the clipboard.
        copyMoveLayout.setVisibility(clipEntry == null ? View.GONE : View.VISIBLE);
        if (clipEntry != null)
            pasteText.setText((clipCut ? "Переместить сюда: " : "Вставить сюда: ") + clipEntry.name);
    }

    private void paste() {
        final WebDavClient.Entry entry = clipEntry;
        if (entry == null)
            return;
        final boolean cut = clipCut;
        // Without a clash the entry goes straight to the same name here, with no overwrite.
        if (!existingNames().contains(entry.name.toLowerCase())) {
            transfer(entry, cut, childUrl(entry.name, entry.folder), false);
            return;
        }
        CopyMoveDialog.show(activity, cut ? "Перемещение" : "Копирование",
                "\"" + entry.name + "\" уже есть в этой папке", new CopyMoveDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        String destination = childUrl(entry.name, entry.folder);
                        // Option 0 overwrites, but not when the destination is the source itself,
                        // as when pasting into the entry's own folder; then nothing happens.
                        if (option == 0 && !trim(destination).equals(trim(entry.url))) {
                            transfer(entry, cut, destination, true);
                        } else if (option == 1) {
                            // Option 1 asks for another name, checked against the names in the
                            // folder now; any other option does nothing.
                            FolderDialogs.showEditFolderDialog(activity, "Другое имя", entry.name, freeName(existingNames()), new FolderDialogs.NameCallback() {
                                @Override
                                public void accept(String name) {
                                    transfer(entry, cut, childUrl(name, entry.folder), false);
                                }
                            });
                        }
                    }
                });
    }

    private void transfer(final WebDavClient.Entry entry, final boolean cut, final String destination,
                          final boolean overwrite) {
        perform(entry.url, new Request() {
            @Override
            public WebDavClient.Result run() {
                // The third argument is !cut, so a cut moves and a copy duplicates; overwrite is
                // passed through from the clash choice.
                return WebDavClient.transfer(entry.url, destination, !cut, overwrite);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // After a move the clipboard is emptied, and the source's parent folder is
                // announced as changed too, since perform only announces the current folder.
                if (cut) {
                    clipEntry = null;
                    refreshClipBar();
                    DelayedRunner.sendMessage(MSG_FOLDER_CHANGED, System.identityHashCode(PublicFilesPresenter.this), 0,
                            PathUtils.getParent(entry.url));
                }
            }
        }, cut ? "Не удалось переместить" : "Не удалось скопировать");
    }

    // ---- files to and from the device -----------------------------------------------------

    /** Downloads the file into the downloads folder and opens it. */
    private void download(final String url, String name) {
        // The local file takes the entry's name inside the downloads folder.
        final File file = new File(DownloadedFilesController.getDownloadsDir(activity), name);
        perform(url, new Request() {
            @Override
            public WebDavClient.Result run() {
                return WebDavClient.download(url, file);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread only after a successful download.
                DownloadedFilesController.openFile(activity, file);
            }
        }, "Не удалось скачать файл");
    }

    private void pickFile() {
        // The read permission is requested only on API levels 23 through 32; elsewhere the picker
        // opens at once.
        if (android.os.Build.VERSION.SDK_INT >= 23 && android.os.Build.VERSION.SDK_INT < 33
                && activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            WebDavOpener.requestReadPermission(activity, this);
            return;
        }
        openFilePicker();
    }

    public void openFilePicker() {
        // CATEGORY_OPENABLE limits the pick to items that can be opened as a stream, which the
        // upload reads.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, WebDavOpener.REQUEST_PICK_FILE);
    }

    /** The picked file (request 118) is uploaded into the current folder. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, a cancelled pick, a missing Uri, or a presenter with no
        // folder to upload into.
        if (requestCode != WebDavOpener.REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null || currentUrl == null)
            return;
        final Uri uri = data.getData();
        // The target is the current folder plus the picked item's display name.
        final String url = childUrl(displayName(uri), false);
        perform(url, new Request() {
            @Override
            public WebDavClient.Result run() throws IOException {
                // The stream is opened on the background thread and closed by try-with-resources;
                // a null stream becomes an IOException and so the failure toast.
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    if (in == null)
                        throw new IOException("no file");
                    return WebDavClient.upload(url, in);
                }
            }
        }, null, "Не удалось загрузить файл");
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // The provider's display name is preferred; a failing query is swallowed and falls
            // through to the Uri.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        String name = uri.getLastPathSegment();
        // Keeps only the text after the last '/', so a last segment like "x/a.txt" gives "a.txt",
        // and a Uri with no path gives "file".
        return name == null ? "file" : name.substring(name.lastIndexOf('/') + 1);
    }

    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        // The folder modes are the user and element screens' tab menu; this menu acts on the folder.
        int[] modes = {R.id.action_webdav_files_with_user, R.id.action_webdav_user_files,
                R.id.action_webdav_files_of_user_main_section, R.id.action_webdav_files_of_my_user_main_section,
                R.id.action_webdav_files_of_root_element, R.id.action_webdav_files_of_my_user};
        for (int id : modes)
            menu.findItem(id).setVisible(false);
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_webdav_upload_file)
                pickFile();
            else if (id == R.id.action_webdav_create_folder)
                createFolder();
            else if (id == R.id.action_webdav_show_all_downloads)
                activity.startActivity(new Intent(activity, WebDavDownloadedFilesActivity.class));
            // Every item counts as handled, including ones that match no branch.
            return true;
        });
        popup.show();
    }
}
