/*
 * Chooses the ContentElement subclass for one JSON node. Type "group" dispatches on groupType to a
 * survey item, a done group, a carousel or a plain group. Type "input" builds an InputWidget. Any
 * other type, including a missing one, builds a plain ContentElement. Group constructors call back
 * into this factory for their children, so nested trees are built recursively.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class WidgetFactory {

    public static ContentElement create(JSONObject menuJson, long updatedAt) {
        String baseType = menuJson.optString("type");

        ContentElement element = null;

        // optString returns an empty string for a missing key, so an absent type reaches the
        // default branch and yields a ContentElement. An absent groupType gives a plain group.
        if (baseType != null) {
            switch (baseType) {
                case "group": {
                    String groupType = menuJson.optString("groupType");
                    if (groupType != null) {
                        switch (groupType) {
                            case "survey-item": {
                                element = new SurveyItem(menuJson,updatedAt);
                                break;
                            }
                            case "onboarding-list-item": {
                                element = new DoneGroup(menuJson, updatedAt);
                                break;
                            }
                            case "carousel": {
                                element = new CarouselGroup(menuJson, updatedAt);
                                break;
                            }
                            default: {
                                element = new WidgetGroup2(menuJson, updatedAt);
                                break;
                            }
                        }
                    }
                    break;
                }
                case "input": {
                    element = new InputWidget(menuJson, updatedAt);
                    break;
                }
                default:
                    element = new ContentElement(menuJson, updatedAt);
            }
        }

        return element;
    }
}
