package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start fetches the definition's multi-language map; translatable fields are looked up by key; secured caching. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TranslationStoreTest {

    @Test
    public void translationsOfTheDefinitionsLanguageAreLoadedAndLookedUpByKey() throws Exception {
        TestSdk.start();
        JSONObject fields = new JSONObject("{\"text\":{\"key\":\"welcome_title\"},\"title\":{\"key\":\"missing\"}}");
        // The field gives a key, and the text is looked up under that key in the map loaded at
        // start.
        assertEquals("Bienvenue dans Core", TranslationStore.getInstance().translate(fields, "text"));
        // A key that is absent from the map gives null, and so does a field that is absent from
        // the object.
        assertNull(TranslationStore.getInstance().translate(fields, "title"));
        assertNull(TranslationStore.getInstance().translate(fields, "body"));
        // the sample app disables caching: no translations kept; other secured values are stored encrypted
        assertNull(PersistentStore.getInstance().readJson("TRANSLATION_DATA"));
        PersistentStore.getInstance().saveSecured("POWER_MODE_TOKEN", "{\"token\":\"t-1\"}");
        assertEquals("t-1", PersistentStore.getInstance().readJson("POWER_MODE_TOKEN").getString("token"));
        // The raw preference must not contain the plain token, which shows that saveSecured does
        // not store it as plain text.
        assertFalse(String.valueOf(Storage.getInstance().getDefaultValue(Storage.sdkPrefsName, "POWER_MODE_TOKEN")).contains("t-1"));
    }
}
