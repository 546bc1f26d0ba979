/*
 * Runs the save step after a power-mode capture. It either asks for a name in a popup or, for an
 * edited walk-thru, saves at once; it then builds a JSON report and sends it through
 * PromotionService. The mode integer picks the dialog title, input label, report category, logged
 * event and which service call is used. saveChanges stores the request, images and upload URL in
 * fields, and the success, failure and retry paths read them. Service results are posted to the
 * main looper before any dialog or screen change.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CaptureCallback so that sendCapture and sendCaptureToPromotions report back here;
 * recaptures use their own anonymous callback inside saveChanges.
 */
public class SaveCapturePresenter extends WalkMeBaseFragment implements PromotionService.CaptureCallback {
    /**
     * Last request body sent, kept so the retry button in showSaveFailed can resend it unchanged.
     */
    private JSONObject pendingJson;
    /**
     * Set only by saveChanges, and true only on the saveWalkThru path; selects the bubble state
     * and the branch taken in onSuccess.
     */
    private boolean isPromotion;
    /**
     * Per the dialog titles: 0 element capture, 3 element recapture, 1 walk-thru, 6 smart
     * walk-thru, 5 walk-thru saved through the second constructor, 2 screen, 4 screen recapture.
     */
    private int mode;
    /**
     * Tour from the second constructor; onSuccess launches it when the promotion response is null.
     */
    private Tour walkThru;

    /**
     * Descriptor from the first constructor; after a successful element recapture the element view
     * is reopened with it.
     */
    private FeatureElement elementSource;
    /**
     * Screenshot upload root built in saveChanges; callbacks append "/element/<id>" or
     * "/promotion/<id>/step/<key>".
     */
    private String baseUrl;
    private AbbiApi api = new AbbiApi();

    /**
     * The mode field is assigned before showNameDialog because sendPmAction and saveChanges read
     * the field, not the parameter.
     */
    public SaveCapturePresenter(SdkSession sdk, Object changes, String action, int mode, FeatureElement descriptor, HashMap<String, byte[]> shots) {
        super(sdk);
        this.mode = mode;
        elementSource = descriptor;
        showNameDialog(changes, action, mode, descriptor, shots);
    }
    /**
     * Walk-thru save path: mode is fixed to 5 and no dialog is shown, since the caller supplies
     * the name and id.
     */
    public SaveCapturePresenter(SdkSession sdk, String name, long id, Tour wt, HashMap<String, byte[]> shots) {
        super(sdk);
        walkThru = wt;
        mode = 5;
        saveWalkThru(wt, name, id, shots);
    }

    /**
     * Element modes prefill the field with the given name; walk-thru and screen modes start empty;
     * any other mode returns null.
     */
    private ActivityHelper.InputField buildNameInput(int mode, String name) {
        ActivityHelper.InputField result = null;
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        switch (mode){
            case 0:
            case 3:
                result = ActivityHelper.createInputField(activity, "Element name", name);
                break;
            case 1:
            case 5:
            case 6:
                result = ActivityHelper.createInputField(activity, "Walk-Thru name", null);
                break;
            case 2:
            case 4:
                result = ActivityHelper.createInputField(activity, "Screen Name", null);
                break;
        }
        return result;
    }

    /**
     * Starts from the user data JSON and adds name, value, category and type. For example, mode 6
     * gives category "walkthrough", type 3 and convertToSWT true, while mode 0 gives "element" and
     * type 1. Any exception is logged and the JSON built so far is returned.
     */
    private JSONObject buildReportJson(boolean fullObject, String value, String client_ctx, int mode, Object src, FeatureElement descriptor) {
        JSONObject json = UserData.getInstance().toJson();
        try {
            String type;
            switch (mode){
                case 1:
                case 5:
                case 6:
                    type = "walkthrough";
                    break;
                case 0:
                case 3:
                    type = "element";
                    if(descriptor != null) {
                        json.put("is_hybrid", descriptor.getDescription().hasWebElemDesc());
                        if(descriptor.getId() != null){
                            // A non-numeric id throws here, and the catch below leaves name, value
                            // and category unset.
                            json.put("_id", Long.valueOf(descriptor.getId()));
                        }
                    }
                    break;
                case 2:
                case 4:
                    type = "view";
                    if(src != null) {
                        // Screen modes parse the string form of src as a long, so src must carry a
                        // numeric id.
                        json.put("_id", Long.valueOf(String.valueOf(src)));
                    }
                    // For views the value becomes the current view name, replacing the hash passed
                    // in by the caller.
                    client_ctx = EventTracker.getInstance().getCurrentView();
                    break;
                default:
                    type = "";
                    break;
            }

            json.put("name", value);
            json.put("value", client_ctx);
            json.put("category", type);
            // Only recordings (modes 1 and 6) get type 3, and convertToSWT separates the smart
            // kind. saveWalkThru passes mode 1, so its report also gets type 3 with convertToSWT
            // false.
            if(mode == 1 || mode == 6){
                json.put("type", 3);
                json.put("convertToSWT", mode == 6);
            }else {
                json.put("type", 1);
            }
            // Only the dialog path (fullObject false) attaches the raw captured object;
            // saveWalkThru passes a null src.
            if(src != null && !fullObject) {
                json.put("client_ctx", src);
            }
        } catch (Exception e) {
            AbbiLog.error("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }
        return json;
    }

    /**
     * Serializes the whole tour once for two uses: its CRC32 hash becomes the report value and its
     * Base64 text becomes the content. The explicit _id then replaces anything buildReportJson
     * set, and the save is flagged as a promotion.
     */
    private void saveWalkThru(Tour walkThru, String value, long id, HashMap<String, byte[]> shots) {
        boolean fullObject = true;
        JSONObject src = walkThru.toJsonFull();
        String client_ctx = Crc32Hasher.hash(src instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) src) : src.toString());
        JSONObject json = buildReportJson(fullObject, value, client_ctx, 1, null, null);
        try {
            json.put("_id", id);
            json.put("context", walkThru.getContextJson());
            // The same serialized string is encoded as UTF-8 and Base64 with NO_WRAP, so the
            // content stays a single-line JSON string value.
            json.put("content", android.util.Base64.encodeToString((src instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) src) : src.toString()).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
            saveChanges(json, true, shots);
        } catch (Exception e) {
            AbbiLog.error("Save WT edits exception. message: %s", e.getMessage());
        }
    }
    private void showNameDialog(Object src, String action, int mode, FeatureElement descriptor, HashMap<String, byte[]> shots) {
        PopupDialog dialog = createDialogFor(mode);

        // A null action becomes empty and a longer one is cut to 50 characters; for example, an
        // 80-character label keeps its first 50 characters as the prefilled name.
        action = (action == null) ? "" : action.length() > 50 ? action.substring(0, 50) : action;
        final ActivityHelper.InputField field = buildNameInput(mode, action);

        // In element recapture (mode 3) the input is not shown, so the dialog only confirms; the
        // prefilled field text still supplies the name when Add is pressed.
        if(dialog != null && field != null && this.mode != 3) {
            dialog.setView(field.getLayout());
        }

        if(dialog != null) {
            dialog.addButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    JSONObject json = null;
                    if (field != null) {
                        String value = field.getEditText().getText().toString();
                        // The value is the CRC32 hash of src's string form, or null when nothing
                        // was captured.
                        String client_ctx = (src == null) ? null : Crc32Hasher.hash(src.toString());
                        json = buildReportJson(false, value, client_ctx, mode, src, descriptor);
                    }
                    // The dialog is dismissed and the save event logged before the request starts;
                    // json stays null if no input field was built.
                    dialog.dismiss2();
                    sendPmAction(src, true);
                    saveChanges(json, false, shots);
                }
            });
            dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        JSONObject params = new JSONObject();
                        params.put("action", "cancel_pm_menu");
                        params.put("origin", "save");
                        PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, params);
                    }catch (Exception e){
                        AbbiLog.error(e.getMessage());
                    }
                    // Cancelling a recapture of an element returns to that element's view; every
                    // other mode returns to the power-mode screen.
                    if(sdk != null) {
                        sendPmAction(src, false);
                        if(SaveCapturePresenter.this.mode == 3)
                            pushScreen(new ElementViewController(sdk, descriptor.getId()));
                        else
                            pushScreen(new PowerModeScreen(sdk));
                    }
                }
            });
        }

        // Keeps Add enabled only while the name is non-empty.
        if (field != null) {
            field.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (dialog != null) {
                        if (TextUtils.isEmpty(editable)) {
                            dialog.disablePositiveButton();
                        } else {
                            dialog.enablePositiveButton();
                        }
                    }
                }
            });
        }
        // The argument is true when the name starts empty, as it does for walk-thru and screen
        // modes, which get no prefill.
        dialog.show(field.getEditText().getText().toString().isEmpty());
        styleDialog(dialog.getDialog());
    }

    /**
     * Maps mode and outcome to an event action. Modes 3 and 4 report a recapture whether saved or
     * not, and mode 5 or any unknown mode returns without sending. For walk-thrus, a JSONArray
     * source adds its length as num_of_steps.
     */
    private void sendPmAction(Object src, boolean saved) {
        try{
            JSONObject params = new JSONObject();
            switch (mode){
                case 0:
                    params.put("action", saved ? "save_element" : "cancel_capture_element");
                    break;
                case 1:
                case 6:
                    params.put("action", saved ? "save_wt" : "cancel_capture_wt");
                    if(src instanceof JSONArray)
                        params.put("num_of_steps", ((JSONArray)src).length());
                    break;
                case 2:
                    params.put("action", saved ? "save_screen" : "cancel_capture_screen");
                    break;
                case 3:
                    params.put("action", "recapture_element");
                    break;
                case 4:
                    params.put("action", "recapture_screen");
                    break;
                default:
                    return;
            }
            PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, params);
        }catch (Exception e){
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Title, plus a subtitle for some modes, per mode; unlisted modes yield null.
     */
    private PopupDialog createDialogFor(int mode) {
        PopupDialog dialog = null;
        switch (mode){
            case 0:
                dialog = new PopupDialog("Element Captured", "Edit the element name");
                break;
            case 3:
                dialog = new PopupDialog("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;
            case 1:
                dialog = new PopupDialog("Walk-Thru Recorded");
                break;
            case 6:
                dialog = new PopupDialog("Smart Walk-Thru Recorded");
                break;
            case 5:
                dialog = new PopupDialog("Walk-Thru Recorded");
                break;
            case 2:
                dialog = new PopupDialog("Enter your screen name");
                break;
            case 4:
                dialog = new PopupDialog("Screen ReCaptured", "Enter your screen name");
                break;
        }
        return dialog;
    }

    /**
     * Screenshots keyed by string. onSuccess reads keys "1", "2", and so on as step positions for
     * mode 6 and "1" for mode 0; the recapture and promotion paths use each key directly as the
     * upload path segment.
     */
    private HashMap<String, byte[]> stepImages = new HashMap<>();
    /**
     * Does nothing when sdk is null. Otherwise it records the request for retry, shows the active
     * bubble and sends by mode: new captures use sendCapture, recaptures use sendReCapture, and
     * mode 5 uses sendCaptureToPromotions.
     */
    private void saveChanges(JSONObject json, boolean isPromotion, HashMap<String, byte[]> shots) {
        if(sdk != null) {
            sendMessage(BubbleStateFactory.createActive());
            pendingJson = json;
            this.isPromotion = isPromotion;
            stepImages = shots;
            // For example, the app URL followed by
            // "private/screenshot/account/<accountId>/apps/<appId>".
            baseUrl = api.getAppUrl() + "private/screenshot/account/" + sdk.getSettings().getAccountId() + "/apps/" + sdk.getSettings().getAppId();
            PromotionService ws = new PromotionService();
            String promotionsUrl = sdk.getSettings().getCaptureUrl();
            switch (mode) {
                case 0:
                case 1:
                case 2:
                case 6:
                    ws.sendCapture(promotionsUrl, json, this);
                    break;
                case 3:
                case 4:
                    try {
                        // Targets the existing record by turning "segmentations?" into
                        // "segmentations/<_id>?" and forcing the write. Errors are ignored, so the
                        // request is still sent with whatever was applied.
                        promotionsUrl = promotionsUrl.replace("segmentations?", "segmentations/" + json.optString("_id") + "?");
                        json.put("force", true);
                    } catch (Exception ignored) {
                    }
                    ws.sendReCapture(promotionsUrl, json, new PromotionService.CaptureCallback() {
                        @Override
                        public void onFailure(final Error error) {
                            // Error message "101" leads to the segment-blocked dialog and any
                            // other failure to the retry dialog; both are posted to the main
                            // looper because they build dialogs.
                            if (error != null && error.getMessage().equals("101")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSegmentBlocked();
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSaveFailed();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject json) {
                            // An element recapture uploads each image under its key, highlights
                            // the bubble, and after 1000 ms reopens the element view. A screen
                            // recapture falls through to the shared onSuccess, which for mode 4
                            // uploads nothing and opens the power-mode screen.
                            if (SaveCapturePresenter.this.mode == 3) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (String key : stepImages.keySet()) {
                                            ws.uploadBytes(baseUrl + "/element/" + key, stepImages.get(key), key, sdk.getSettings().getAuthToken(), sdk.getSettings().getAccountKey());
                                        }
                                        sendMessage(BubbleStateFactory.createHighlight());
                                    }
                                });
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pushScreen(new ElementViewController(sdk, elementSource));
                                    }
                                }, 1000);
                            }else{
                                SaveCapturePresenter.this.onSuccess(json);
                            }
                        }
                    });
                    break;
                case 5:
                    ws.sendCaptureToPromotions(promotionsUrl, json, this);
                    break;

            }
        }
    }

    /**
     * Retry resends pendingJson with the same flag and images. saveChanges re-reads the mode and
     * fetches the capture URL fresh, so a recapture URL is rebuilt rather than rewritten twice.
     */
    private void showSaveFailed() {
        sendMessage(BubbleStateFactory.createDefault());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppInspector.getInstance().getCurrentActivity(), ThemeColors.DIALOG_THEME);
        dialogBuilder.setTitle("Failed to save changes");
        dialogBuilder.setMessage("Check your internet connection and try again");
        dialogBuilder.setPositiveButton("retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveChanges(pendingJson, isPromotion, stepImages);
            }
        });
        dialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try{
                    JSONObject params = new JSONObject();
                    params.put("action", "cancel_pm_menu");
                    params.put("origin", "save_failed");
                    PowerModeEventLogger.getInstance().sendPowerModeEvent("pm_action", sdk, params);
                }catch (Exception e){
                    AbbiLog.error(e.getMessage());
                }
                try {
                    pushScreen(new PowerModeScreen(sdk));
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });
        showStyledDialog(dialogBuilder);
    }

    /**
     * Its only button returns to the power-mode screen; no retry is offered.
     */
    private void showSegmentBlocked() {
        sendMessage(BubbleStateFactory.createDefault());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppInspector.getInstance().getCurrentActivity(), ThemeColors.DIALOG_THEME);
        dialogBuilder.setTitle("Failed to save changes");
        dialogBuilder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");
        dialogBuilder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    pushScreen(new PowerModeScreen(sdk));
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        });
        showStyledDialog(dialogBuilder);
    }

    /**
     * The second constructor reaches saveChanges during construction and sets isPromotion there,
     * so skipping the default state leaves the active bubble set in saveChanges.
     */
    @Override
    public void register() {
        super.register();
        if(!isPromotion)
            sendMessage(BubbleStateFactory.createDefault());
    }

    @Override
    public void onFailure(Error error) {
        if (error != null && error.getMessage().equals("101")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showSegmentBlocked();
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showSaveFailed();
                }
            });
        }
    }

    @Override
    public void onSuccess(final JSONObject response) {
        final PromotionService ws = new PromotionService();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(isSdkReady()) {
                    if(!isPromotion)
                        sendMessage(BubbleStateFactory.createHighlight());
                    else
                        sendMessage(BubbleStateFactory.createPromoHighlight());
                }
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!isPromotion) {
                        if (stepImages != null) {
                            String saveId;
                            if(mode == 6){
                                // Smart walk-thru: the first data item is parsed, and only an SWT
                                // result gets step uploads.
                                WMPromotionObject obj = PromotionService.parsePromotion((JSONObject) response.optJSONArray("data").get(0));
                                if(obj != null && obj.isSWT()) {
                                    // This local Tour has the same name as the elementSource
                                    // field, but the field itself is not changed.
                                    Tour elementSource = (Tour) obj;
                                    int stepNumber = 1;
                                    for (PromotionStep step : elementSource.getSteps()) {
                                        // Images are matched to steps by 1-based position: the
                                        // second step uploads stepImages "2" under that step's
                                        // UUID.
                                        ws.uploadBytes(baseUrl + "/promotion/" + obj.getPromotionId() + "/step/" + step.getStepUuid().toString(), stepImages.get(Integer.toString(stepNumber)), step.getStepUuid().toString(), sdk.getSettings().getAuthToken(), sdk.getSettings().getAccountKey());
                                        stepNumber ++;
                                    }
                                }
                            }else if (mode == 0) {
                                JSONObject jsonObject = (JSONObject) response.optJSONArray("data").get(0);
                                // The saved element id comes from the first data item; optLong
                                // yields 0 when _id is missing, so the upload then goes to
                                // "/element/0".
                                saveId = Long.toString(jsonObject.optLong("_id"));
                                ws.uploadBytes(baseUrl + "/element/" + saveId, stepImages.get("1"), saveId, sdk.getSettings().getAuthToken(), sdk.getSettings().getAccountKey());
                            }
                        }
                        pushScreen(new PowerModeScreen(sdk));
                    }else {
                        if(response != null) {
                            WMPromotionObject obj = PromotionService.parsePromotion((JSONObject) response.optJSONArray("data").get(0));
                            if(obj instanceof Tour){
                                if(stepImages != null){
                                    for(String key : stepImages.keySet()) {
                                        ws.uploadBytes(baseUrl + "/promotion/" + obj.getPromotionId() + "/step/" + key, stepImages.get(key), key, sdk.getSettings().getAuthToken(), sdk.getSettings().getAccountKey());
                                    }
                                }
                                // The store is updated with the parsed tour before it replaces
                                // walkThru and is launched at its current step index.
                                AppDataStore.getInstance().updatePromotion(obj);
                                walkThru = (Tour)obj;
                                pushScreen(new ActivityLaunchTask(sdk, walkThru, walkThru.getCurrentStepIndex()));
                            }
                        }else{
                            pushScreen(new ActivityLaunchTask(sdk, walkThru, walkThru.getCurrentStepIndex()));
                        }
                    }
                } catch (Exception e) {
                    AbbiLog.error(e.getMessage());
                }
            }
        }, 1000);
    }

    @Override
    public void unregister() {
        super.unregister();

    }
}
