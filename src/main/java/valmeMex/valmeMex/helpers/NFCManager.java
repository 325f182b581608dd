package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Process-wide singleton holding NFC foreground-dispatch state for one scan at a time.
 */
public class NFCManager {

    public static final String NO_RECORD_ERROR = "no records";
    public static final String GENERAL_ERROR = "error";

    private static NFCManager INSTANCE;
    private static final Object singletonLocker = new Object();
    private boolean mNdefScanInProgress = false;
    private NfcAdapter mNFCAdapter;

    private NFCManager() {
        //private constructor to enforce Singleton pattern
    }

    /** use for double checked locking */
    public static NFCManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker){
                if (INSTANCE == null) {
                    INSTANCE = new NFCManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * A second start while a scan is running is ignored. The caller must pair each start with
     * stopNdefScan.
     */
    public void startNdefScan(Activity activity, Intent intent, int requestCode) {
        // If a scan was already requested, ignore the call
        if (isNdefScanInProgress()) {
            Logger.logDebug("NFCManager: attempting to start scan while scan is in progress!");
            return;
        }

        // SINGLE_TOP delivers the tag intent to the running activity instead of stacking a new
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without an adapter the scan flag stays false, so later calls can try again.
        mNFCAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mNFCAdapter == null) {
            Logger.logDebug("NFC not supported");
            return;
        }

        // Null filters and tech lists mean every discovered tag is dispatched to this activity.
        mNFCAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        mNdefScanInProgress = true;
    }

    public void stopNdefScan(Activity activity) {
        // The flag is only cleared if an adapter was obtained; otherwise it was never set.
        if (mNFCAdapter != null) {
            mNFCAdapter.disableForegroundDispatch(activity);
            mNdefScanInProgress = false;
        }
    }

    public boolean isNdefScanInProgress() {
        return mNdefScanInProgress;
    }

    /**
     * Returns the NDEF records of the intent as an escaped JSON array,
     * or NO_RECORD_ERROR / GENERAL_ERROR.
     */
    public String getRecordsFromIntent(Intent intent) {
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null) {
            return NFCManager.NO_RECORD_ERROR;
        }
        JsonArray records = new JsonArray();
        for (Parcelable rawMsg : rawMessages) {
            NdefMessage msg = (NdefMessage) rawMsg;
            for (NdefRecord record : msg.getRecords()) {
                try {
                    records.add(recordToJson(record));
                } catch (UnsupportedEncodingException e) {
                    Logger.logDebugException("exception thrown while reading Ndef record", e);
                } catch (RuntimeException e) {
                    return NFCManager.GENERAL_ERROR;
                }
            }
        }

        if (records.size() == 0) {
            return NFCManager.NO_RECORD_ERROR;
        }

        // Escaped for embedding in a JavaScript string literal.
        return StringEscapeUtils.escapeEcmaScript(records.toString());
    }

    /**
     * Well-known URI records yield only a "record" key. Everything else is treated as an NFC text
     * record and yields "language" and "record".
     */
    private static JsonObject recordToJson(NdefRecord record) throws RuntimeException, UnsupportedEncodingException {
        JsonObject map = new JsonObject();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
            Uri uri = record.toUri();
            if (uri != null) {
                String uriString = uri.toString();
                if (!TextUtils.isEmpty(uriString)) {
                    map.addProperty("record", uriString);
                    return map;
                }
            }
        }
        // Otherwise parse the payload as a text record
        byte[] payload = record.getPayload();
        // An empty payload has no status byte to read.
        if (payload.length == 0) {
            throw new RuntimeException();
        }
        /*
         * payload[0] contains the "Status Byte Encodings" field, per the NFC
         * Forum "Text Record Type Definition" section 3.2.1.
         *
         * bit7 is the Text Encoding Field.
         *
         * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1): The
         * text is encoded in UTF16
         *
         * Bit_6 is reserved for future use and must be set to zero.
         *
         * Bits 5 to 0 are the length of the IANA language code.
         */
        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
        // The status byte's low six bits are the language code length; 0077 is octal 63, and 0200
        // above is octal 128, bit 7. For example, status 0x02 gives UTF-8 and a two-byte code such
        // as "en".
        int languageCodeLength = payload[0] & 0077;
        int textLength = payload.length - 1 - languageCodeLength;
        // A language length longer than the remaining payload is rejected before the String
        // constructors would index past the array.
        if (textLength < 0) {
            throw new RuntimeException();
        }
        String languageCode = new String(payload, 1, languageCodeLength, StandardCharsets.US_ASCII);
        String text = new String(payload, languageCodeLength + 1, textLength, textEncoding);
        map.addProperty("language", languageCode);
        map.addProperty("record", text);
        return map;
    }
}
