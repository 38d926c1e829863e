/*
 * Tests the document plugin's save and open calls, each of which starts a system file picker and
 * answers only after the picker's result arrives. A test posts a call and answers the started
 * picker through pick(), with a real temporary file as the chosen document, then reads the answer.
 * It checks the picker intent, the answer and the file content.
 */
package money.honest.seedvault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class VaultDocumentsPluginTest extends BridgeTest {
  private static final String ID = "VaultDocuments";
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Answers the picker that the plugin started, as the system picker does; returns its intent. */
  private Intent pick(int resultCode, Intent data) {
    // Throws if no picker was started, so this must follow a call that is still waiting for its
    // answer.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, resultCode, data);
    return started.intent;
  }

  /**
   * Files come from the TemporaryFolder rule, so each test's files are deleted after it.
   */
  private File file(byte[] content) throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), content);
    return file;
  }

  /**
   * Picker result whose data URI points at the file, as a chosen document would.
   */
  private static Intent chosen(File file) {
    return new Intent().setData(Uri.fromFile(file));
  }

  @Test
  public void saveWritesTheTextInPlaceOfALongerFile() throws Exception {
    start();
    // The 100-byte file is written with 11 bytes, since "ö" takes two in UTF-8; reading back
    // exactly the text shows the old tail was cut off, not left in place.
    File file = file(new byte[100]);
    assertNull(call(ID, "save", new JSONObject().put("data", "seed wörds").put("name", "my.txt")
        .put("mime", "application/octet-stream")));
    Intent picker = pick(Activity.RESULT_OK, chosen(file));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/octet-stream", picker.getType());
    assertEquals("my.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    JSONObject saved = answer().getJSONObject("data");
    assertEquals("my.txt", saved.getString("name"));
    assertEquals(11, saved.getInt("bytes"));
    assertEquals("seed wörds", Files.readString(file.toPath()));
  }

  @Test
  public void saveDecodesBase64WithTheDefaultTypeAndTitle() throws Exception {
    start();
    File file = file(new byte[0]);
    // With no name or mime, the picker gets text/plain and vault-backup.txt; the four Base64
    // characters give the three bytes asserted below.
    call(ID, "save", new JSONObject().put("data", "AAH/").put("base64", true));
    Intent picker = pick(Activity.RESULT_OK, chosen(file));
    assertEquals("text/plain", picker.getType());
    assertEquals("vault-backup.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(3, answer().getJSONObject("data").getInt("bytes"));
    assertArrayEquals(new byte[] {0, 1, (byte) 0xff}, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void saveRejectsCancelNoFileAndAnUnwritableFile() throws Exception {
    start();
    // Cancel with no data, OK with no URI, and OK with a URI in a directory that does not exist
    // each give their own message. A new call per case gives answer() a fresh callback id to
    // match.
    Intent[] results = {null, new Intent(), chosen(new File("/no/such/dir/backup.txt"))};
    String[] errors = {"Save cancelled.", "No file selected.",
        "Could not save the file. Check the drive and try again."};
    for (int i = 0; i < results.length; i++) {
      call(ID, "save", new JSONObject().put("data", "x"));
      pick(i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
      assertEquals(errors[i], answer().getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void openReadsTheChosenText() throws Exception {
    start();
    call(ID, "open", new JSONObject());
    Intent picker = pick(Activity.RESULT_OK,
        chosen(file("restore ✓".getBytes(StandardCharsets.UTF_8))));
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("text/plain", picker.getType());
    assertEquals("restore ✓", answer().getJSONObject("data").getString("text"));
  }

  @Test
  public void openCancelResolvesEmptyAndOnlyThreeMiBAreRead() throws Exception {
    start();
    call(ID, "open", new JSONObject());
    // Cancelling open is not an error: it resolves with an empty data object.
    pick(Activity.RESULT_CANCELED, null);
    JSONObject cancelled = answer();
    assertEquals(0, cancelled.getJSONObject("data").length());
    call(ID, "open", new JSONObject());
    // The limit includes its bound: 3 × 1024 × 1024 = 3,145,728 zero bytes come back as that many
    // characters, and one more byte fails.
    pick(Activity.RESULT_OK, chosen(file(new byte[3 * 1024 * 1024])));
    assertEquals(3 * 1024 * 1024, answer().getJSONObject("data").getString("text").length());
    call(ID, "open", new JSONObject());
    pick(Activity.RESULT_OK, chosen(file(new byte[3 * 1024 * 1024 + 1])));
    JSONObject tooLarge = answer();
    assertFalse(tooLarge.getBoolean("success"));
    assertEquals("Could not open the backup. It must be under 3 MB.",
        tooLarge.getJSONObject("error").getString("message"));
  }
}
