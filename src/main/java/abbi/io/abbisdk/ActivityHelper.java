/*
 * Static helpers the SDK uses to size, build, find and capture Android views. Dimension strings
 * and screen percentages become pixels, measured against the screen size from ViewUtils or a
 * parent size the caller passes in, and pxToPercent converts the other way. Views are found either
 * by walking a recorded path or by scanning the live window. findAccessibilityViewToFocus passes
 * the view it picks to a pair of recursive walkers that renumber focusable views and chain their
 * accessibility traversal. The remaining helpers capture screenshots as JPEG bytes, check
 * permissions and action bars, and encode, hash and parse strings.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static utility methods
 */
public class ActivityHelper {


    /**
     * Turns a percentage of the screen into whole pixels: "x" scales the screen width and "y" the
     * height, so 50 on a 1080-wide screen gives 540. Any other axis returns the value truncated to
     * int.
     */
    public static int toPercentOfScreen(float value,String axis)
    {
        float result = value;

        if(axis.equals("x"))
            result = (value*ViewUtils.getScreenSize().x)/100.0F;

        if(axis.equals("y"))
            result = (value*ViewUtils.getScreenSize().y)/100.0F;

        return (int)(result);

    }


    /**
     * Returns 0 for null, -1 when the value ends in neither "px" nor "%", and otherwise the parsed
     * number truncated to int. A body that is not a number throws NumberFormatException to the
     * caller.
     */
    public static int parseDimension(String axis, String value, int parentSize)
    {
        double result = -1.0;

        if(value == null) return 0;

        // A "px" value is treated as dp and converted to pixels for the listed geometry and font
        // axes; other axes keep the raw number.
        if(value.endsWith("px"))
        {
            value = value.replace("px", "");
            result = Double.parseDouble(value);

            if (axis.equals("x") || axis.equals("y") || axis.equals("width") || axis.equals("height") ||
                    axis.equals("top") || axis.equals("bottom") || axis.equals("left") ||
                    axis.equals("right") || axis.equals("fontSize"))
                result = ViewUtils.convertDpToPx(ABBI.getApp().getApplicationContext(), result);

        }

        // A percent value scales parentSize for x, y, width and height, so "50%" of 400 gives 200.
        // Any other axis gets the bare number back, so "50%" becomes 50.
        if(value.endsWith("%"))
        {
            value = value.replace("%","");
            result = Double.parseDouble(value);


            if (axis.equals("x") || axis.equals("width"))
                result = ((result*parentSize)/100.0);

            if (axis.equals("y") || axis.equals("height"))
                result = ((result*parentSize)/100.0);


        }
        return (int)(result);
    }



    /**
     * Builds a full-width vertical container holding one single-line EditText styled from
     * ThemeColors. Both views are returned together, so callers can add the container to a layout
     * and read the text from the field.
     */
    public static InputField createInputField(Context ctx, String hint, String prevValue) {

        LinearLayout fieldContainer;
        EditText inputField;

        fieldContainer = new LinearLayout(ctx);
        fieldContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fieldContainer.setOrientation(LinearLayout.VERTICAL);

        inputField = new EditText(ctx);
        inputField.setMaxLines(1);
        inputField.setSingleLine();
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(ThemeColors.paddingLarge, ThemeColors.paddingMedium, ThemeColors.paddingLarge, 0);
        inputField.setLayoutParams(fieldParams);
        inputField.setHint(hint);
        // Restores an earlier value and places the cursor after its last character.
        if (!TextUtils.isEmpty(prevValue)) {
            inputField.setText(prevValue);
            inputField.setSelection(prevValue.length());
        }
        inputField.setTextColor(Color.parseColor(ThemeColors.textColor));
        int hintColor = Color.parseColor(ThemeColors.hintColor);
        inputField.setHintTextColor(hintColor);
        inputField.setPadding(ThemeColors.paddingSmall, ThemeColors.paddingSmall, ThemeColors.paddingSmall, ThemeColors.paddingSmall);
        inputField.setBackgroundColor(Color.WHITE);

        inputField.requestFocus();

        // The field's background becomes a 1px border in the hint color with corners rounded by
        // 2px.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(1, hintColor);
        gd.setCornerRadius(2f);
        ViewUtils.setBackground(inputField, gd);

        fieldContainer.addView(inputField);
        return new InputField(fieldContainer, inputField);
    }

    /**
     * Reads the hidden ActivityThread through reflection, walks its activity records and returns
     * the first one whose paused flag is false. If several are unpaused, the map's iteration order
     * decides which one wins. Null is returned when no record is unpaused, and also after any
     * reflection failure, which is logged.
     */
    public static Activity getCurrentActivity()
    {
        Activity a = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    a = (Activity) activityField.get(activityRecord);
                    AbbiLog.debug("===getActivity  , activity found :" + a.toString());
                    break;
                }
            }
        } catch (Exception e) {
            AbbiLog.debug("===ERR Failed getActivity  , msg : "+e.getLocalizedMessage());
        }
            return a;

    }

    /**
     * Decodes at half width and half height (inSampleSize 2), so the bitmap takes about a quarter
     * of full-size memory. Null data or bytes that cannot be decoded give null.
     */
    public static Bitmap decodeBitmap(byte[] data){

        Bitmap bitmap = null;
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
        }

        return bitmap;
    }

    /**
     * Fills the default display's size into a Point and returns a fresh copy of it.
     */
    public static Point getScreenSize(WindowManager windowManager){
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        return new Point(screenSize.x,screenSize.y);
    }


    /**
     * Picks the last direct child of root that is an AccessibilityFocusLayout, or root itself if
     * there is none, then renumbers the focusable views inside it starting at ctaId. The result is
     * the last view setAccessibilityOrder numbered, which is null when nothing inside is
     * focusable. A root that is not a ViewGroup comes back untouched. Any exception is logged and
     * the view chosen so far is returned.
     */
    public static View findAccessibilityViewToFocus(final View root, final long ctaId){
        View accessibilityView = root;
        try{
            if(root instanceof ViewGroup){

                for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++){
                    View view = ((ViewGroup) root).getChildAt(i);
                    if(view instanceof AccessibilityFocusLayout)
                    {
                        accessibilityView = view;
                    }
                }

                accessibilityView = setAccessibilityOrder((ViewGroup ) accessibilityView, (int) ctaId);
            }
        }
        catch (Exception ex){
            AbbiLog.error("failed to get Accessibility View To Focus "+ ex.getMessage());
        }
        return accessibilityView;
    }

    /**
     * Entry 0 of the path is checked first: if its id equals root's, root is returned, and if it
     * is marked suspect, the search is handed to its findViewInView. Otherwise the path is walked
     * from getIndexOfListInPath()-1 down to 1, each step taking the child at that entry's recorded
     * index, so an index of 4 descends through entries 3, 2 and 1. Each intermediate view is cast
     * to ViewGroup.
     */
    public static View findViewByFocusPath(View root, ElementDescription stepData) {
        MappedView currentMappedView = (MappedView) stepData.getPath().get(0);
        if(currentMappedView.matchesId(root.getId())){
            AbbiLog.debug("Item has no sons.");
            return root;
        }
        if(currentMappedView.isSuspect()){
            return currentMappedView.findViewInView(root);
        }

        View currentView = root;
        for (int i = stepData.getIndexOfListInPath() - 1; i > 0; i--) {
            MappedView mv = (MappedView) stepData.getPath().get(i);
            currentView = ((ViewGroup) currentView).getChildAt(mv.getIndexOfChild());
        }
        return currentView;
    }

    /**
     * Walks viewGroup's children front to back. The first focusable view gets ctaId; each later
     * one gets the previous id plus one and is set to be traversed before the previous view, so
     * with ctaId 100 three focusable children get 100, 101 and 102. Non-focusable groups go to
     * setAccessibilityOrderBackward, which continues from the last numbered view. Returns the last
     * numbered view, or null if none; exceptions are logged and the progress so far is returned.
     */
    private static View setAccessibilityOrder(final ViewGroup viewGroup, final int ctaId){
        View previous = null;
        try
        {
            int count = viewGroup.getChildCount();
            for(int i = 0 ; i < count; i++){
                View current = viewGroup.getChildAt(i);

                // CtaView children whose cta id is -1 are left out of the ordering.
                if(current instanceof CtaView && (((CtaView) current).getCtaId() == -1L)){
                    continue;
                }

                if(current.isFocusable())
                {
                    if(previous == null){
                        current.setId(ctaId);
                    }
                    else
                    {
                        // setAccessibilityTraversalBefore exists only from API 22. Below that,
                        // later focusable views are skipped and keep their ids, so only the first
                        // one is numbered.
                        if(Build.VERSION.SDK_INT >= 22){
                            current.setId(previous.getId() + 1);
                            current.setAccessibilityTraversalBefore(previous.getId());
                        }
                        else
                        {
                            continue;
                        }
                    }

                    previous = current;
                }

                else if(current instanceof ViewGroup){
                    // The recursive call continues numbering from the last id assigned here, or
                    // from ctaId if nothing has been numbered yet.
                    previous = setAccessibilityOrderBackward((ViewGroup) current, previous != null ? previous.getId() : ctaId, previous);
                }
            }

            return previous;

        }
        catch (Exception ex){
            AbbiLog.error("failed to setAccessibilityOrder "+ ex.getMessage());

            return previous;
        }
    }

    /**
     * Numbers views the same way as setAccessibilityOrder, but visits children last to first and
     * recurses into nested non-focusable groups, passing the last numbered view along as first.
     * Unlike the forward walk, it does not skip CtaViews whose id is -1.
     */
    private static View setAccessibilityOrderBackward(final ViewGroup viewGroup, final int ctaId, View previous){
        View first = previous;
        try
        {
            for(int i = viewGroup.getChildCount() - 1 ; i >= 0; i--){
                View current = viewGroup.getChildAt(i);
                if(current.isFocusable())
                {
                    if(first == null){
                        current.setId(ctaId);
                    }
                    else
                    {
                        if(Build.VERSION.SDK_INT >= 22){
                            current.setId(first.getId() + 1);
                            current.setAccessibilityTraversalBefore(first.getId());
                        }
                        else
                        {
                            continue;
                        }
                    }

                    first = current;
                }

                else if(current instanceof ViewGroup){
                    first = setAccessibilityOrderBackward((ViewGroup) current, first != null ? first.getId() : ctaId, first);
                }
            }

            return first;
        }
        catch (Exception ex){
            AbbiLog.error("failed to set Accessibility Order "+ ex.getMessage());

            return first;
        }
    }

    /**
     * Creates an ImageButton whose image ResourceCache loads by resource name; the ctaId argument
     * is used as the padding in pixels on all four sides.
     */
    public static ImageButton createImageButton(int ctaId , String resourceName,Context context){
        ImageButton imageButton = new ImageButton(context);
        ResourceCache.getInstance().loadImage(resourceName, imageButton);
        imageButton.setPadding(ctaId,ctaId,ctaId,ctaId);
        return imageButton;
    }

    /**
     * Works like createImageButton but returns an ImageView, and applies layoutParams only when
     * they are given.
     */
    public static ImageView createImageView(int ctaId , String resourceName,ViewGroup.LayoutParams layoutParams,Context context){
        ImageView imageView = new ImageView(context);
        ResourceCache.getInstance().loadImage(resourceName, imageView);
        if(layoutParams != null) {
            imageView.setLayoutParams(layoutParams);
        }
        imageView.setPadding(ctaId,ctaId,ctaId,ctaId);
        return imageView;
    }

    /**
     * Joins at most the last maxElements items with separator, so [a, b, c, d] with 2 and "/"
     * gives "c/d". A null list or any other failure gives "".
     */
    public static String joinTail(List<String> label, int maxElements, String separator) {
        String result = "";
        try {
            result = TextUtils.join(separator, label.subList(Math.max(label.size() - maxElements, 0), label.size()));
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Base64-decodes with default flags, reads the bytes as UTF-8 and parses them into a
     * JSONObject through the New Relic instrumentation wrapper. A null value, bad Base64 or bad
     * JSON all give null.
     */
    public static JSONObject decodeBase64Json(String value){
        JSONObject result = null;
        try{
            byte[] fileData = Base64.decode(value.getBytes(), 0);
            String text = new String(fileData,"UTF-8");
            if(text != null){
                result = JSONObjectInstrumentation.init(text);
            }
        }
        catch (Exception ex){
        }
        return result;
    }

    /**
     * Renders view onto a mutable copy of bitmap, dims the whole destination canvas with light
     * gray using DARKEN, then draws the rendered copy at the view's on-screen position. The view
     * therefore stands out over the dimmed background. Failures are only logged.
     */
    private static void drawViewOnBitmap(Canvas canvas,Bitmap bitmap, View view){
        try{
            Bitmap.Config format = bitmap.getConfig();
            Bitmap tempBitmap = bitmap.copy(format != null ? format : Bitmap.Config.ARGB_8888, true);
            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);
            view.draw(tempCanvas);
            canvas.drawColor(Color.LTGRAY, PorterDuff.Mode.DARKEN);
            int[] location = ViewLocationUtils.getLocationOnScreen(view);
            canvas.drawBitmap(tempBitmap, location[0], location[1], null);
        }
        catch (Exception ex){
            AbbiLog.error("failed to add dialog to screen "+ ex.getMessage());
        }
    }

    /**
     * Returns true when the framework action bar exists and has no custom view. When there is no
     * framework bar and the activity is an AppCompatActivity, returns true if its support action
     * bar exists. Exceptions give false.
     */
    public static boolean hasActionBar(Activity activity){

        boolean hasActionBar = false ;
        try{
            if(activity.getActionBar() != null){
                hasActionBar = activity.getActionBar().getCustomView() == null;
            }
            else if(activity instanceof AppCompatActivity){
                hasActionBar = ((AppCompatActivity) activity).getSupportActionBar() != null;
            }
        }
        catch (Exception ex){
            AbbiLog.error("==ERR isActionBarActivity "+ex.getLocalizedMessage());
        }
        return hasActionBar;

    }

    /**
     * Asks the PackageManager whether this app's own package holds the permission; any exception
     * is logged and reported as not granted.
     */
    public static boolean hasPermission(Context context,String permission){
        boolean hasAccess = false;
        try{
            int result = context.getPackageManager().checkPermission(permission, context.getPackageName());
            if (result == PackageManager.PERMISSION_GRANTED)
            {
                hasAccess = true;
            }
        }
        catch (Exception ex){
            AbbiLog.error("Failed to check permissions ["+permission+"] , "+ex.getMessage());

        }
        return hasAccess;
    }

    /**
     * Quality 100 is the highest JPEG setting. JPEG has no alpha channel, so transparent pixels
     * lose their transparency.
     */
    private static byte[] compressToJpeg(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,stream);
        return stream.toByteArray();
    }

    /**
     * Returns null without drawing when the inspector's screenshot mode is "off" or when any step
     * throws.
     */
    public static byte[] takeScreenshot(RectF clipFrame)  {
        byte[] result = null;
        try{
            if(!AppInspector.getInstance().getConfig().getScreenshotMode().equals("off")){
                // The decor root's first child is drawn as the base image. The content view's
                // first child is drawn again on top when it is a different view.
                View rootContentView = ((ViewGroup)AppInspector.getInstance().getCurrentActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
                View realContentView = ((ViewGroup) ViewUtils.getContentView(AppInspector.getInstance().getCurrentActivity())).getChildAt(0);
                Bitmap rootBitmap = Bitmap.createBitmap(rootContentView.getWidth(), rootContentView.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap realContentBitMap = rootContentView != realContentView ? Bitmap.createBitmap(realContentView.getWidth(), realContentView.getHeight(), Bitmap.Config.ARGB_8888) : null;

                Bitmap bitmap = rootBitmap;
                Bitmap.Config format = bitmap.getConfig();
                Bitmap tempBitmap = bitmap.copy(format != null ? format : Bitmap.Config.ARGB_8888, true);
                Canvas tempCanvas = new Canvas(tempBitmap);
                // The white fill comes first, so areas the view leaves transparent come out white
                // in the JPEG.
                tempCanvas.drawColor(Color.WHITE);
                rootContentView.draw(tempCanvas);

                if(realContentBitMap != null){
                    drawViewOnBitmap(tempCanvas,realContentBitMap,realContentView);
                }

                // Outlines the clip frame in red with a 10px stroke.
                Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setColor(Color.RED);
                mPaint.setStrokeWidth(10);
                mPaint.setStyle(Paint.Style.STROKE);
                tempCanvas.drawRect(clipFrame, mPaint);

                result = compressToJpeg(tempBitmap);

            }
        }
        catch (Exception ex){
            AbbiLog.error("failed to take a screenshot "+ ex.getMessage());
        }

        return result;
    }


    /**
     * Reverses toPercentOfScreen: "x" turns pixels into a percentage of screen width and "y" of
     * screen height, so 540 on a 1080-wide screen gives 50. Other axes, or any exception, return
     * the value unchanged.
     */
    public static float pxToPercent(float value,String axis){

        try{
            float result = value;

            if(axis.equals("x"))
            {
                result = (value * 100.0F) / ViewUtils.getScreenSize().x;
            }

            if(axis.equals("y"))
            {
                result = (result * 100.0F) / ViewUtils.getScreenSize().y;
            }

            return result;
        }
        catch (Exception ex){
            AbbiLog.error("Failed to convert px to % "+ ex.getMessage());
        }
        return value;
    }

    /**
     * Encodes "appId;appKey" from UserData as UTF-8 Base64 with NO_WRAP, so the result is one line
     * with no newlines. Returns null on failure.
     */
    public static String encodeIdentity() {
        String encodeIdentity = null ;
        try{
            String identity = UserData.getInstance().getAppId()+";"+UserData.getInstance().getAppKey();
            byte[] data = identity.getBytes("UTF-8");
            encodeIdentity = Base64.encodeToString(data, Base64.NO_WRAP);
        }
        catch (Exception ex){
            AbbiLog.error(ex.getMessage());
        }
        return encodeIdentity;

    }

    /**
     * Unlike encodeIdentity this uses Base64.DEFAULT, which breaks long output into lines and ends
     * it with a newline. Any failure, including a null token, gives null.
     */
    public static String base64Encode(String token){
        String base64encodedString = null;
        try {

            byte[] data = token.getBytes("UTF-8");
            base64encodedString = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception ex) {
            AbbiLog.error("base64encode Exception: " + ex);
        }
        return base64encodedString;
    }

    /**
     * Accepts an optional leading '-', followed either by "0x" and at least one hex digit, or by a
     * decimal with at most one '.', an optional exponent whose sign may only come right after 'e'
     * or 'E', and an optional trailing type letter. "-0x1F" and "1.5e-3" are true; "0x", "1e" and
     * "." are false. The empty string gives false.
     */
    public static boolean isNumeric(String str)
    {
        if("".equals(str))
            return false;

        char[] ca = str.toCharArray();
        int sz= ca.length;
        int i=0;
        if(ca[0]=='-') i++;
        if (sz >i+1 && ca[i] =='0' && ca[i+1]=='x') {
            // We have a hex number
            i+=2;
            if(i==sz)
                return false;

            for (; i < ca.length; i++) {
                if((ca[i]<'0' || ca[i]>'9') && (ca[i]<'a' || ca[i]>'f') && (ca[i]<'A' || ca[i]>'F'))
                    return false;

            }
            return true;
        }
        int decPoint=0;
        int expPoint=0;
        boolean expOK=false;
        boolean digitFound =false;
        int lastChar=sz-1;

        // Every character except the last is checked here. The last one is judged after the loop,
        // which handles a final digit and the suffixes d, D, f, F, l and L.
        for(; i <lastChar || i<lastChar+1 && expOK==true && digitFound==false; i++ ) {
            if (ca[i] >= '0' && ca[i] <= '9')
            {
                digitFound=true;
                expOK=false;
            } else if (ca[i] == '.') {
                if (decPoint>0 || expPoint >0)
                    return false;

                decPoint=1;
            }
            else if (ca[i] == 'e' || ca[i] == 'E')
            {
                if (expPoint>0 || digitFound==false)
                    return false;

                expPoint=1;
                expOK=true;
            }
            else if(ca[i] == '+' || ca[i]=='-') {
                if (expOK==false)
                    return false;

                expOK=false; //Sign only allowed immediately after e or E
                digitFound=false;
            }
            else
                return false;
        }
        if (i<ca.length)
        {
            if (ca[i]>= '0' && ca[i]<= '9')
                return true; //Digit is OK at end

            if (ca[i]=='e' || ca[i]=='E')
                return false; //Can't end with an e
            // A float or double suffix needs digits before it and must not follow 'e' directly, so
            // "1.5f" is true.
            if(expOK==false && (ca[i]=='d' || ca[i]=='D' ||
                        ca[i] =='f' || ca[i]=='F' ))
                return digitFound; //A trailing type specifier is OK
            // A long suffix needs digits and no exponent, so "12L" is true and "1e5L" is false.
            if(ca[i]=='l' || ca[i]=='L') {
                if (digitFound==false || expPoint>0)
                    return false;

                return true;
            }
            return false;
        }
        //Must end on a digit or valid specifier
        return digitFound && expOK == false;

    }

    /**
     * Drops everything from the first '?' and URL-encodes the rest as UTF-8, so "/home/list?id=3"
     * gives "%2Fhome%2Flist". Null input gives null, and if encoding throws, the unmodified url is
     * returned.
     */
    public static String getScreenName(String webUrl) {

        String result = null;

        if (webUrl == null)
            return result;

        try {
            result = webUrl;

            String path = webUrl;
            int attrStart = webUrl.indexOf("?");
            if (attrStart != -1) {
                path = path.substring(0, attrStart);
            }

            result = URLEncoder.encode(path, "utf-8");

        } catch (Exception ex) {
            AbbiLog.error("getScreenNameFromURL: error parsing webview url" + ex.getMessage());

        }

        return result;

    }


    /**
     * Collects the text inside KEY(...) for each of the three keys, grouped by key in array order
     * and then by position. For example, "ELEMENT_IS_INTERACTED(b) ELEMENT_WAS_INTERACTED(a)"
     * gives [a, b]. The lazy match stops at the first ')', so "KEY(f(x))" yields "f(x". Empty or
     * null input gives an empty list.
     */
    public static List<String> extractInteractedElements(String acceptable){

        List<String> elements = new ArrayList<>();
        String[] keys = new String[]{"ELEMENT_WAS_INTERACTED", "ELEMENT_WAS_NOT_INTERACTED", "ELEMENT_IS_INTERACTED"};

        for(String key : keys){
            if(!TextUtils.isEmpty(acceptable) && acceptable.contains(key)){

                Pattern pattern = Pattern.compile(key + "\\((.*?)\\)");
                Matcher matcher = pattern.matcher(acceptable);

                while (matcher.find())
                {
                    String val = matcher.group(1);
                    elements.add(val);
                }
            }
        }

        return elements;

    }


    /**
     * Hashes the string's bytes, read in the platform default charset, with SHA-512 and returns
     * 128 lowercase hex characters. Returns null on failure.
     */
    public static String sha512(String input) {
        String result = null;


        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(input.getBytes());

            String hex = "";
            int i = 0;

            String hex0;
            for (i = 0; i < hash.length; ++i) {
                // Adding 256 forces three hex digits and substring(1) keeps the last two, which
                // zero-pads each byte: 0x0A gives 266, then "10a", then "0a".
                hex0 = Integer.toString((hash[i] & 255) + 256, 16).substring(1);
                hex = hex + hex0;
            }

            result = hex;
        }
        catch (Exception ex){
            AbbiLog.error("failed to generate sha512 "+ ex.getMessage());
        }

        return result;
    }

    /**
     * Pairs the container with its EditText, so the caller can place one and read from the other.
     */
    public static class InputField {
        private LinearLayout layout;
        private EditText editText;

        public InputField(LinearLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public EditText getEditText() {
            return editText;
        }
    }

    /**
     * Falls back to ViewUtils.getTopView when no activity is given.
     */
    public static View getTopView(Activity activity) {
        return activity != null ? activity.getWindow().getDecorView() : ViewUtils.getTopView();
    }

    public static View getDialogRootView() {
        return ViewUtils.getDialogRootView();
    }

    // the root of the window (activity, dialog or popup) that holds the view
    public static View getPopupRootView(View view) {
        return view != null ? view.getRootView() : null;
    }

    public static void addToWindow(Activity activity, View view, boolean fullScreen) {
        ViewUtils.addToActivity(activity, view, fullScreen);
    }

    public static void removeFromParent(View view) {
        ViewUtils.removeFromParent(view);
    }

    /**
     * Integer division truncates the time to whole seconds since the Unix epoch.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
