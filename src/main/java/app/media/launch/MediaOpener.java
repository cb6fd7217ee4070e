/*
 * Resolves a media entry into a final set of playback parameters and hands them to the caller's
 * Handler.Callback as a Message whose Bundle carries twelve string keys, MediaNo through
 * UserAgent. The openType value chooses the strategy. "direct" forwards the inputs unchanged. The
 * other known types show a blocking progress dialog, fetch mediaUrl on a new worker thread, then
 * switch back to the UI thread; there they either deliver a message, show a link chooser or show
 * an error toast. The "callback" and "jsonitem" types receive a full JSON description and call
 * openMedia again with it, so one entry can chain through several strategies before a final
 * delivery.
 */
package app.media.launch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garvimex.canlitv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; each call works only from its arguments, so one instance can serve any number
 * of entries.
 */
public class MediaOpener {

    /**
     * Expects the UI thread, since it builds dialogs and toasts directly. For "direct" the
     * callback runs synchronously on the calling thread; on every asynchronous path it runs inside
     * runOnUiThread. openType must not be null, because switching on a null String throws a
     * NullPointerException.
     */
    public void openMedia(Activity activity, String mediaNo, String mediaName, String mediaUrl,
                        String mediaType, String playerType, String playerControl, String openType,
                        String patternText, String staticText, String linkIndex, String headers,
                        String userAgent, Handler.Callback callback) {

        // A finishing activity gets no dialog, toast or callback, and the call has no effect.
        if (!activity.isFinishing()) {

            switch (openType) {
                case "direct":
                    // Direct entries are already playable, so every input, openType included, is
                    // copied into the Bundle unchanged.
                    Bundle data = new Bundle();
                    data.putString("MediaNo", mediaNo);
                    data.putString("MediaName", mediaName);
                    data.putString("MediaUrl", mediaUrl);
                    data.putString("MediaType", mediaType);
                    data.putString("PlayerType", playerType);
                    data.putString("PlayerControl", playerControl);
                    data.putString("OpenType", openType);
                    data.putString("PatternText", patternText);
                    data.putString("StaticText", staticText);
                    data.putString("LinkIndex", linkIndex);
                    data.putString("Headers", headers);
                    data.putString("UserAgent", userAgent);
                    Message msg = new Message();
                    msg.setData(data);
                    // Runs before openMedia returns; no thread switch or dialog is involved on
                    // this path.
                    callback.handleMessage(msg);
                    break;
                case "callback": {
                    // The indeterminate dialog is not cancelable and stays up until the UI-thread
                    // block below dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.opentype_Connecting),
                            true);
                    progressDialog.show();
                    // Two requests run in sequence on the worker thread. First the page at
                    // mediaUrl is fetched. Its text is then posted as the "source" field to the
                    // address held in staticText, whose reply must be a JSON object describing the
                    // entry.
                    Runnable request = () -> {
                        final HttpClient httpClient = new HttpClient();
                        final String source = httpClient.sendRequest(mediaUrl, null, headers, userAgent);
                        HashMap<String, String> postDataParams = new HashMap<>();
                        postDataParams.put("source", source);
                        final String jResult = new HttpClient().sendRequest(staticText, postDataParams, headers, userAgent);
                        // Code here will run in UI thread
                        activity.runOnUiThread(() -> {
                            // Checked again because the activity may have finished during the
                            // network round trip; the result is then dropped.
                            if (!activity.isFinishing()) {
                                progressDialog.dismiss();
                                // The empty string and "error" count as a failed request, and
                                // either one goes straight to the error toast without parsing.
                                if (!jResult.equals("") && !jResult.equals("error")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(jResult);
                                        // The reply supplies all twelve fields, including a new
                                        // OpenType. A reply with OpenType "direct" is delivered at
                                        // once, while "pattern" or another fetching type starts a
                                        // further request. getString throws on any missing key,
                                        // which lands in the catch below.
                                        openMedia(activity, jsonObject.getString("MediaNo"), jsonObject.getString("MediaName"),
                                                jsonObject.getString("MediaUrl"), jsonObject.getString("MediaType"),
                                                jsonObject.getString("PlayerType"), jsonObject.getString("PlayerControl"),
                                                jsonObject.getString("OpenType"), jsonObject.getString("PatternText"),
                                                jsonObject.getString("StaticText"), jsonObject.getString("LinkIndex"),
                                                jsonObject.getString("Headers"), jsonObject.getString("UserAgent"), callback);
                                    } catch (Exception e) {
                                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    };
                    // Starts the worker; openMedia returns at once, long before any network result
                    // arrives.
                    new Thread(request).start();
                    break;
                }
                // Works like "callback" but with a single request: mediaUrl itself must answer
                // with the JSON object that is fed back into openMedia.
                case "jsonitem": {
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.opentype_Connecting),
                            true);
                    progressDialog.show();
                    Runnable request = () -> {
                        final HttpClient httpClient = new HttpClient();
                        // Sent with no POST parameters; only headers and the user agent go along
                        // with the request.
                        final String jResult = httpClient.sendRequest(mediaUrl, null, headers, userAgent);
                        // Code here will run in UI thread
                        activity.runOnUiThread(() -> {
                            if (!activity.isFinishing()) {
                                progressDialog.dismiss();
                                if (!jResult.equals("") && !jResult.equals("error")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(jResult);
                                        openMedia(activity, jsonObject.getString("MediaNo"), jsonObject.getString("MediaName"),
                                                jsonObject.getString("MediaUrl"), jsonObject.getString("MediaType"),
                                                jsonObject.getString("PlayerType"), jsonObject.getString("PlayerControl"),
                                                jsonObject.getString("OpenType"), jsonObject.getString("PatternText"),
                                                jsonObject.getString("StaticText"), jsonObject.getString("LinkIndex"),
                                                jsonObject.getString("Headers"), jsonObject.getString("UserAgent"), callback);
                                    } catch (Exception e) {
                                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    };
                    new Thread(request).start();
                    break;
                }
                // Fetches mediaUrl and lets SourceParser.extractGraphLinks turn the page into a
                // JSON array of link strings. One of those links becomes the new MediaUrl; every
                // other field, OpenType included, is passed through as given.
                case "graphm3u8": {
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.opentype_Connecting),
                            true);
                    progressDialog.show();
                    Runnable request = () -> {
                        final String source = new HttpClient().sendRequest(mediaUrl, null, headers, userAgent);
                        final String jResult = new SourceParser().extractGraphLinks(source);
                        // Code here will run in UI thread
                        activity.runOnUiThread(() -> {
                            if (!activity.isFinishing()) {
                                progressDialog.dismiss();
                                // Besides "" and "error", the marker "notfound" also counts as
                                // failure and selects a separate toast text.
                                if (!jResult.equals("") && !jResult.equals("error") && !jResult.equals("notfound")) {
                                    JSONArray links;
                                    int selectedIndex;
                                    try {
                                        links = new JSONArray(jResult);
                                        // Several links and no preset index: let the user pick one
                                        if (links.length() > 1 && linkIndex.equals("")) {
                                            List<CharSequence> items = new ArrayList<>();
                                            // Labels count from 1 while JSON positions start at 0.
                                            // Example: three links with an empty linkIndex give
                                            // the items "Link 1", "Link 2" and "Link 3", and
                                            // tapping "Link 2" yields which = 1.
                                            for (int i = 1; i <= links.length(); i++) {
                                                items.add("Link " + i);
                                            }
                                            CharSequence[] itemArray = items.toArray(new CharSequence[items.size()]);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(mediaName);
                                            // The tapped link becomes MediaUrl, while LinkIndex
                                            // keeps the original empty input rather than the
                                            // tapped position.
                                            builder.setItems(itemArray, (dialogInterface, which) -> {
                                                try {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("MediaNo", mediaNo);
                                                    bundle.putString("MediaName", mediaName);
                                                    bundle.putString("MediaUrl", links.getString(which));
                                                    bundle.putString("MediaType", mediaType);
                                                    bundle.putString("PlayerType", playerType);
                                                    bundle.putString("PlayerControl", playerControl);
                                                    bundle.putString("OpenType", openType);
                                                    bundle.putString("PatternText", patternText);
                                                    bundle.putString("StaticText", staticText);
                                                    bundle.putString("LinkIndex", linkIndex);
                                                    bundle.putString("Headers", headers);
                                                    bundle.putString("UserAgent", userAgent);
                                                    Message message = new Message();
                                                    message.setData(bundle);
                                                    callback.handleMessage(message);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                            builder.show();
                                            // Returning skips the automatic selection below, so
                                            // delivery waits for a tap; dismissing the chooser
                                            // without a choice delivers nothing.
                                            return;
                                        }
                                        // Defaults to the first link; this is also the path for a
                                        // single link when linkIndex is empty.
                                        selectedIndex = 0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // linkIndex refines the default. "last" picks the final link,
                                    // and a number below the link count picks that position.
                                    // Example with four links: "last" gives 3, "2" gives 2, "7"
                                    // keeps 0. An empty or non-numeric value makes parseInt throw,
                                    // and the empty catch leaves 0 in place.
                                    try {
                                        if (linkIndex.equals("last")) {
                                            selectedIndex = links.length() - 1;
                                        } else {
                                            int parsedIndex = Integer.parseInt(linkIndex);
                                            if (parsedIndex < links.length()) {
                                                selectedIndex = parsedIndex;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    // Delivered on the UI thread with the selected link as
                                    // MediaUrl and the other inputs unchanged; failures while
                                    // building the message are only logged.
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("MediaNo", mediaNo);
                                        bundle.putString("MediaName", mediaName);
                                        bundle.putString("MediaUrl", links.getString(selectedIndex));
                                        bundle.putString("MediaType", mediaType);
                                        bundle.putString("PlayerType", playerType);
                                        bundle.putString("PlayerControl", playerControl);
                                        bundle.putString("OpenType", openType);
                                        bundle.putString("PatternText", patternText);
                                        bundle.putString("StaticText", staticText);
                                        bundle.putString("LinkIndex", linkIndex);
                                        bundle.putString("Headers", headers);
                                        bundle.putString("UserAgent", userAgent);
                                        Message message = new Message();
                                        message.setData(bundle);
                                        callback.handleMessage(message);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The toast text depends on which marker came back: "notfound"
                                    // gets the not-found text, and anything else the generic
                                    // error.
                                    Toast.makeText(activity, activity.getString(jResult.equals("notfound")
                                            ? R.string.opentype_Notfound : R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    };
                    (new Thread(request)).start();
                    break;
                }
                // Fetches mediaUrl and lets SourceParser.extractByPattern pull one string out of
                // the page using patternText and linkIndex. That string is used as-is for the new
                // MediaUrl.
                case "pattern": {
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.opentype_Connecting),
                            true);
                    progressDialog.show();
                    Runnable request = () -> {
                        final String source = new HttpClient().sendRequest(mediaUrl, null, headers, userAgent);
                        // patternText and linkIndex are only passed on here; how they select a
                        // match is decided inside SourceParser.
                        final String jResult = new SourceParser().extractByPattern(source, patternText, linkIndex);
                        // Code here will run in UI thread
                        activity.runOnUiThread(() -> {
                            if (!activity.isFinishing()) {
                                progressDialog.dismiss();
                                // Like the other fetching types, a finishing activity, an empty
                                // result, "error" or "notfound" leads to no callback.
                                if (!jResult.equals("") && !jResult.equals("error") && !jResult.equals("notfound")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("MediaNo", mediaNo);
                                    bundle.putString("MediaName", mediaName);
                                    bundle.putString("MediaUrl", jResult);
                                    bundle.putString("MediaType", mediaType);
                                    bundle.putString("PlayerType", playerType);
                                    bundle.putString("PlayerControl", playerControl);
                                    bundle.putString("OpenType", openType);
                                    bundle.putString("PatternText", patternText);
                                    bundle.putString("StaticText", staticText);
                                    bundle.putString("LinkIndex", linkIndex);
                                    bundle.putString("Headers", headers);
                                    bundle.putString("UserAgent", userAgent);
                                    Message message = new Message();
                                    message.setData(bundle);
                                    callback.handleMessage(message);
                                } else {
                                    Toast.makeText(activity, activity.getString(jResult.equals("notfound")
                                            ? R.string.opentype_Notfound : R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    };
                    (new Thread(request)).start();
                    break;
                }
                case "staticpattern": {
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.opentype_Connecting),
                            true);
                    progressDialog.show();
                    Runnable request = () -> {
                        final String source = new HttpClient().sendRequest(mediaUrl, null, headers, userAgent);
                        final String jResult = new SourceParser().extractByPattern(source, patternText, linkIndex);
                        // Code here will run in UI thread
                        activity.runOnUiThread(() -> {
                            if (!activity.isFinishing()) {
                                progressDialog.dismiss();
                                if (!jResult.equals("") && !jResult.equals("error") && !jResult.equals("notfound")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("MediaNo", mediaNo);
                                    bundle.putString("MediaName", mediaName);
                                    // The matched part is appended to the static prefix
                                    bundle.putString("MediaUrl", staticText + jResult);
                                    bundle.putString("MediaType", mediaType);
                                    bundle.putString("PlayerType", playerType);
                                    bundle.putString("PlayerControl", playerControl);
                                    bundle.putString("OpenType", openType);
                                    bundle.putString("PatternText", patternText);
                                    bundle.putString("StaticText", staticText);
                                    bundle.putString("LinkIndex", linkIndex);
                                    bundle.putString("Headers", headers);
                                    bundle.putString("UserAgent", userAgent);
                                    Message message = new Message();
                                    message.setData(bundle);
                                    callback.handleMessage(message);
                                } else {
                                    Toast.makeText(activity, activity.getString(jResult.equals("notfound")
                                            ? R.string.opentype_Notfound : R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    };
                    (new Thread(request)).start();
                    break;
                }
                default:
                    // Covers any openType other than the six handled strings; it shows a short
                    // incompatible-content toast and never calls the callback.
                    Toast.makeText(activity, activity.getString(R.string.opentype_IncompatibleContent), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
