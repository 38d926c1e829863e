package money.honest.seedvault;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Lets the vault write files to a user-chosen location through the system
 * "Create document" picker, and read a text file back through the "Open
 * document" picker. Saves truncate in place (wt), then re-read and hash the
 * result, rejecting any mismatch.
 */
@CapacitorPlugin(name = "VaultDocuments")
public class VaultDocumentsPlugin extends Plugin {

  // --- Save -------------------------------------------------------------

  @PluginMethod
  public void save(PluginCall call) {
    // The picker only chooses the target; the data is read from this same call once "saved" runs.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(call.getString("mime", "text/plain"));
    intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "vault-backup.txt"));
    startActivityForResult(call, intent, "saved");
  }

  @ActivityCallback
  private void saved(PluginCall call, ActivityResult result) {
    // A null call means the pending call was lost, so there is no one to answer.
    if (call == null) return;
    if (result.getResultCode() != android.app.Activity.RESULT_OK
        || result.getData() == null) {
      call.reject("Save cancelled.");
      return;
    }
    Uri uri = result.getData().getData();
    if (uri == null) { call.reject("No file selected."); return; }

    // Missing "data" writes an empty file.
    String data = call.getString("data", "");
    byte[] bytes;
    if (Boolean.TRUE.equals(call.getBoolean("base64", false))) {
      bytes = Base64.decode(data, Base64.DEFAULT);
    } else {
      bytes = data.getBytes(StandardCharsets.UTF_8);
    }

    // Truncate in place (wt).
    ParcelFileDescriptor pfd;
    try {
      // "wt" truncates an existing file, so a shorter save leaves no tail of old content.
      pfd = getContext().getContentResolver().openFileDescriptor(uri, "wt");
    } catch (Exception e) {
      call.reject("Could not save the file. Check the drive and try again."); return;
    }
    try {
      if (pfd == null) throw new Exception("Drive unavailable");
      try (FileOutputStream out =
               new FileOutputStream(pfd.getFileDescriptor())) {
        out.write(bytes);
        out.flush();
        // Syncing pushes the bytes to storage before the verifying re-read below.
        out.getFD().sync();
      }
    } catch (Exception e) {
      try { if (pfd != null) pfd.close(); } catch (Exception ignore) {}
      call.reject("Could not save the file. Check the drive and try again."); return;
    }
    // A failing close is treated as a failed save, since the provider may finish writing only on
    // close.
    try { if (pfd != null) pfd.close(); } catch (Exception e) {
      call.reject("Could not save the file. Check the drive and try again."); return;
    }

    // Re-read through the provider and hash-compare against what we wrote.
    // A short write, stale provider cache, or truncated stream mismatches and
    // must not be reported as saved.
    try {
      try (InputStream in =
               getContext().getContentResolver().openInputStream(uri)) {
        if (in == null) throw new Exception("Drive unavailable");
        MessageDigest md =
            MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        int n; long total = 0;
        while ((n = in.read(buf)) != -1) {
          total += n;
          // Example: if 10 bytes were written and the provider returns 12, reading stops at 12 and
          // the length check rejects.
          if (total > bytes.length) break; // longer than written -> caught below
          md.update(buf, 0, n);
        }
        byte[] got = md.digest();
        byte[] exp = MessageDigest.getInstance("SHA-256").digest(bytes);
        if (total != bytes.length || !MessageDigest.isEqual(got, exp)) {
          throw new Exception("Mismatch");
        }
      }
    } catch (Exception e) {
      call.reject("Saved file does not match; check the drive and try again."); return;
    }

    JSObject ret = new JSObject();
    // Echoes the requested name, not the name chosen in the picker; null when none was passed.
    ret.put("name", call.getString("name"));
    ret.put("bytes", bytes.length);
    call.resolve(ret);
  }

  // --- Open -------------------------------------------------------------

  /** Picks a backup/export file (text) and returns its contents as a string. */
  @PluginMethod
  public void open(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/plain");
    startActivityForResult(call, intent, "opened");
  }

  @ActivityCallback
  private void opened(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != android.app.Activity.RESULT_OK
        || result.getData() == null) {
      // Cancelling resolves with an empty object instead of rejecting, unlike save.
      call.resolve(new JSObject()); // cancelled
      return;
    }
    Uri uri = result.getData().getData();
    if (uri == null) { call.reject("No file selected."); return; }
    // Cap the read at 3 MB so an arbitrary provider file cannot exhaust memory.
    final int MAX = 3 * 1024 * 1024;
    try (InputStream in =
             getContext().getContentResolver().openInputStream(uri);
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream()) {
      if (in == null) throw new Exception("Drive unavailable");
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) != -1) {
        // Checked before writing, so at most 3,145,728 bytes are kept; a file of exactly that size
        // is accepted.
        if (bytesOut.size() + n > MAX) throw new Exception("Too large");
        bytesOut.write(buf, 0, n);
      }
      JSObject ret = new JSObject();
      // The bytes are decoded as UTF-8 regardless of the file's real encoding.
      ret.put("text", bytesOut.toString("UTF-8"));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("Could not open the backup. It must be under 3 MB.");
    }
  }
}
