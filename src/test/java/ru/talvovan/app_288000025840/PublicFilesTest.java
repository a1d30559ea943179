package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import account.AccountType;
import app.animation.LinkClickHandler;
import model.ChatFactory;
import model.Element;
import org.robolectric.RuntimeEnvironment;

/** The WebDAV files screens against the store (rclone), opened as a link in a message opens them. */
@RunWith(RobolectricTestRunner.class)
public class PublicFilesTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * The store seeded by put() and read back by file(); its port goes into every link and login
   * key.
   */
  @Rule public WebDavRule webdav = new WebDavRule(true);

  private Activity launcher;
  /**
   * Controllers are added before setup, so one whose setup fails is still destroyed afterwards.
   */
  private final List<ActivityController<?>> opened = new ArrayList<>();

  private <T extends Activity> T open(ActivityController<T> controller) {
    opened.add(controller);
    return controller.setup().get();
  }

  /** Screens left open would take the next test's app messages. */
  @After
  public void closeScreens() {
    for (ActivityController<?> controller : opened)
      controller.pause().stop().destroy();
  }

  /** A "webdav://" link tapped in a message: the files screen of setting 0 opens on folder path. */
  private WebDavPublicFilesActivity openLink(String path) {
    launcher = open(Robolectric.buildActivity(ContactsMainMenuActivity.class));
    String link = "webdav://127.0.0.1:" + webdav.server.port + "/" + path + "#setting=0";
    // showLinkMenu returns true when it handled the link; the files screen is started as a result.
    assertTrue(LinkClickHandler.showLinkMenu(link, (BaseActivity) launcher, launcher.getWindow().getDecorView(), 0, 0));
    Intent intent = started(launcher, WebDavPublicFilesActivity.class.getName());
    WebDavPublicFilesActivity files = open(Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent));
    // The listing is loaded once an adapter is set and the preloader is hidden; assertions before
    // that would see no rows.
    ServerRule.waitFor(() -> list(files).getAdapter() != null && !files.findViewById(R.id.webdavPublicFilesPreloaderLayout).isShown());
    return files;
  }

  /** The next intent a started that names class (or action); others the launcher started are skipped. */
  private static Intent started(Activity a, String classOrAction) {
    // A one-element array, because the lambda cannot assign a local variable.
    Intent[] found = new Intent[1];
    ServerRule.waitFor(() -> {
      // Each pass drains the started intents until one matches by action or by component class.
      // Non-matching intents are consumed and lost, and polling repeats because the start can
      // happen in the background.
      for (Intent i = shadowOf(a).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(a).getNextStartedActivity())
        if (classOrAction.equals(i.getAction()) || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())))
          found[0] = i;
      return found[0] != null;
    });
    return found[0];
  }

  private static ListView list(Activity a) {
    return a.findViewById(R.id.webdavPublicFilesListView);
  }

  private static String rows(Activity a) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list(a).getCount(); i++)
      s.append(s.length() == 0 ? "" : ",").append(list(a).getItemAtPosition(i));
    return s.toString();
  }

  private static void waitForRows(Activity a, String expected) {
    ServerRule.waitFor(() -> rows(a).equals(expected));
  }

  private static int row(Activity a, String text) {
    for (int i = 0; i < list(a).getCount(); i++)
      if (String.valueOf(list(a).getItemAtPosition(i)).equals(text))
        return i;
    // The message lists the current rows, so a wrong label or an unfinished load shows in the
    // failure.
    throw new AssertionError("no row " + text + " in " + rows(a));
  }

  private static void tapRow(Activity a, String text) {
    int i = row(a, text);
    // The click goes through the list with no row view, as the screen's listener only needs the
    // position.
    list(a).performItemClick(null, i, i);
  }

  /** Long-tap on a row, then the action of its menu. */
  private static void rowAction(Activity a, String text, String action) {
    int i = row(a, text);
    // The long-click listener is called directly; it shows an item list as an AlertDialog, and the
    // entry with the given label is clicked.
    list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, i, i);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    CharSequence[] items = shadowOf(menu).getItems();
    for (int k = 0; k < items.length; k++)
      if (items[k].toString().equals(action))
        shadowOf(menu).clickOnItem(k);
  }

  /** Types name into the name dialog (FolderDialogs) and presses OK. */
  private static void enterName(String name) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.createFolderNameText)).setText(name);
    dialog.findViewById(R.id.createFolderBtnOk).performClick();
  }

  /** The name dialog shown: its caption and the name in its field. */
  private static String nameDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Gives "caption: name", for example "Переименовать: a.txt", so one string checks both which
    // dialog opened and its prefilled name.
    return ((TextView) dialog.findViewById(R.id.folderPopupDialogCaptionText)).getText() + ": "
        + ((EditText) dialog.findViewById(R.id.createFolderNameText)).getText();
  }

  private static void menu(Activity a, int item) {
    a.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
    android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The popup's listener is invoked directly with the item, as a tap on it would.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
  }

  @Test
  public void linkOpensItsFolderThenFoldersOpenAndGoUp() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    webdav.server.put("docs/sub/b.txt", "B");
    WebDavPublicFilesActivity files = openLink("docs/");
    // The folder is listed before the file.
    assertEquals("sub/,a.txt", rows(files));

    tapRow(files, "sub/");
    waitForRows(files, "b.txt");
    assertEquals("Хранилище /docs/sub", ((TextView) files.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText)).getText().toString());

    files.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
    waitForRows(files, "sub/,a.txt");
    // Going up from docs reaches the store's root, where the only row is "docs/".
    files.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
    waitForRows(files, "docs/");
    // Back retraces the folders shown.
    files.onBackPressed();
    waitForRows(files, "sub/,a.txt");
  }

  @Test
  public void createFolderRefusesATakenNameThenRenames() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    WebDavPublicFilesActivity files = openLink("docs/");
    menu(files, R.id.action_webdav_create_folder);
    // "A.TXT" is refused while "a.txt" exists, so the name check ignores case. The dialog stays
    // open, and the next enterName types into it.
    enterName("A.TXT");
    assertEquals("Это имя уже занято", ShadowToast.getTextOfLatestToast());
    enterName("Отчёты");
    waitForRows(files, "Отчёты/,a.txt");
    // The new folder exists on the store itself, not only in the list.
    assertTrue(webdav.server.file("docs/Отчёты").isDirectory());

    rowAction(files, "a.txt", "Переименовать");
    assertEquals("Переименовать: a.txt", nameDialog());
    enterName("b.txt");
    waitForRows(files, "Отчёты/,b.txt");
    assertTrue(webdav.server.file("docs/b.txt").isFile());
  }

  @Test
  public void pickedFileIsUploaded() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    WebDavPublicFilesActivity files = openLink("docs/");
    files.findViewById(R.id.webdavPublicFilesUploadFileImg).performClick();
    // Upload starts a content picker. The test writes a file into the cache and returns its file
    // Uri as the picker's result.
    Intent picker = shadowOf(files).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    File picked = new File(files.getCacheDir(), "report.txt");
    Files.write(picked.toPath(), "отчёт".getBytes("UTF-8"));
    shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    waitForRows(files, "a.txt,report.txt");
    // The uploaded bytes read back as the same UTF-8 text.
    assertEquals("отчёт", new String(Files.readAllBytes(webdav.server.file("docs/report.txt").toPath()), "UTF-8"));
  }

  @Test
  public void downloadedFileOpensAndIsListedUntilDeleted() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    WebDavPublicFilesActivity files = openLink("docs/");
    tapRow(files, "a.txt");
    // Tapping a file downloads it and starts a view intent on the local copy, whose path ends in
    // the file name.
    Intent view = started(files, Intent.ACTION_VIEW);
    assertTrue(view.getData().getPath().endsWith("/a.txt"));

    menu(files, R.id.action_webdav_show_all_downloads);
    Intent downloadsIntent = started(files, WebDavDownloadedFilesActivity.class.getName());
    WebDavDownloadedFilesActivity downloads =
        open(Robolectric.buildActivity(WebDavDownloadedFilesActivity.class, downloadsIntent));
    ListView list = downloads.findViewById(R.id.webdavDownloadedFilesListView);
    // The download is listed, and "delete all" with its confirmation empties the list and shows
    // the empty-state layout.
    assertEquals("a.txt", list.getItemAtPosition(0));
    downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ServerRule.waitFor(() -> list.getCount() == 0);
    assertTrue(downloads.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).isShown());
  }

  @Test
  public void pasteAsksOnANameClash() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    webdav.server.put("docs/sub/a.txt", "old");
    WebDavPublicFilesActivity files = openLink("docs/");
    LinearLayout pasteBar = files.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
    // Copies a.txt, opens sub, which already has an a.txt, and pastes with the bar's first child.
    rowAction(files, "a.txt", "Копировать");
    tapRow(files, "sub/");
    waitForRows(files, "a.txt");
    pasteBar.getChildAt(0).performClick();
    // The name is taken: another name is asked for.
    ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationChangeNameLayout).performClick();
    // Choosing another name prefills the clashing one; the copy saved as c.txt keeps the source's
    // content "A".
    assertEquals("Другое имя: a.txt", nameDialog());
    enterName("c.txt");
    waitForRows(files, "a.txt,c.txt");
    assertEquals("A", new String(Files.readAllBytes(webdav.server.file("docs/sub/c.txt").toPath()), "UTF-8"));

    files.onBackPressed();
    waitForRows(files, "sub/,a.txt");
    // Cut and paste onto the same clash: Cancel keeps the bar, so the paste can be retried, and
    // "do anyway" overwrites sub/a.txt and removes the source.
    rowAction(files, "a.txt", "Вырезать");
    tapRow(files, "sub/");
    waitForRows(files, "a.txt,c.txt");
    pasteBar.getChildAt(0).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationCancelLayout).performClick();
    assertTrue(pasteBar.isShown());
    pasteBar.getChildAt(0).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationDoAnywayLayout).performClick();
    ServerRule.waitFor(() -> !pasteBar.isShown());
    assertFalse(webdav.server.file("docs/a.txt").exists());
    assertEquals("A", new String(Files.readAllBytes(webdav.server.file("docs/sub/a.txt").toPath()), "UTF-8"));
  }

  @Test
  public void deletesAFolder() throws Exception {
    webdav.server.put("docs/sub/b.txt", "B");
    webdav.server.put("docs/a.txt", "A");
    WebDavPublicFilesActivity files = openLink("docs/");
    rowAction(files, "sub/", "Удалить");
    // Deleting a folder asks first; after confirmation the folder and its file are gone from the
    // store.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitForRows(files, "a.txt");
    assertFalse(webdav.server.file("docs/sub").exists());
  }

  @Test
  public void aStoreAnswering401AsksForLoginAndPassword() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    // Stores an empty login under this server's http address; the screen then shows the
    // credentials dialog that the steps below answer.
    app.animation.Prefs.putString("webdav", "login_http://127.0.0.1:" + webdav.server.port, "", true);
    WebDavPublicFilesActivity files = openLink("docs/");
    // Back closes the dialog as Cancel does: no files.
    ShadowDialog.getLatestDialog().onBackPressed();
    TextView noFiles = files.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
    ServerRule.waitFor(() -> noFiles.getText().toString().equals("Нет доступа к файлам"));

    files = openLink("docs/");
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("files");
    dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
    // An empty password is refused with a toast and the dialog stays, so the same dialog is filled
    // and confirmed again.
    assertEquals("Пароль не может быть пустым", ShadowToast.getTextOfLatestToast());
    ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("secret");
    dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
    waitForRows(files, "a.txt");
  }

  @Test
  public void aWrongPasswordAsksAgainAndTheRightOneListsTheFolder() throws Exception {
    webdav.server.put("docs/a.txt", "A");
    app.animation.Prefs.putString("webdav", "login_http://127.0.0.1:" + webdav.server.port, "", true);
    WebDavPublicFilesActivity files = openLink("docs/");
    // First a wrong password, then the right one. Each round waits until a new dialog replaces the
    // old one or rows appear, then lets pending work settle.
    for (String password : new String[]{"wrong", "secret"}) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("files");
      ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
      dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
      ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != dialog || list(files).getCount() > 0);
      ServerRule.settle();
    }
    waitForRows(files, "a.txt");
  }

  @Test
  public void aContactsFilesTabMakesTheFolderSharedByTheTwo() throws Exception {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    rule.server.addContact(anna, boris, rule.server.addGroup(anna, "Друзья"));
    // Saves and syncs Anna's account, then waits until the signed-in user is known before the
    // launcher opens.
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    BaseActivity launcher = open(Robolectric.buildActivity(ContactsMainMenuActivity.class));
    BaseActivity.openFiles(launcher, boris, Element.USER, 2, null, null);
    Intent intent = started(launcher, OtherUserActivity.class.getName());
    Activity user = open(Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
    // The shared folder is named from both ids, the smaller first: ids 3 and 5 give "users/3c/5",
    // whichever of the two opens it.
    String shared = "users/" + Math.min(anna, boris) + "c/" + Math.max(anna, boris);
    // The folder must exist on the store, and the contact's files tab must show it as empty.
    ServerRule.waitFor(() -> webdav.server.file(shared).isDirectory()
        && user.findViewById(R.id.webdavPublicFilesNoItemsLayout).isShown());
  }

  @Test
  public void noWebDavSettingClosesTheScreen() {
    WebDavPublicFilesActivity files = open(Robolectric.buildActivity(WebDavPublicFilesActivity.class,
        new Intent().putExtra("WEBDAV_PUBLIC_FILES_START_URL", "http://127.0.0.1:1/x/")));
    assertTrue(files.isFinishing());
  }
}
