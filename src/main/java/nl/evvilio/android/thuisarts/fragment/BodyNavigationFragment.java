/*
 * Shows one body-part picture with tappable rectangular zones drawn over it, each zone leading to
 * another part key of the form id plus "_" plus sex, such as "23_female". Two embedded JSON arrays
 * are parsed once into static maps that all instances share: part key to image, to JSON entry and
 * name to id, and from-key to its list of zones. Touching a zone shows that part's name in the
 * message text, and releasing outside any zone restores the hint. Clicking a zone hands the target
 * key to MainActivity, which either refines further or moves on to situations. Male keys without
 * their own picture fall back to the female picture with the same id.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.views.ClickableZoneImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity, because the zone callbacks cast getActivity() to it without a
 * check. The static maps below outlive any single instance, so later fragments reuse what the
 * first one parsed.
 */
public class BodyNavigationFragment extends ActivityCallbackBaseFragment {
    /**
     * The same bundle key is used for the creation arguments and for the saved instance state, so
     * onCreate can read the current part key from either one.
     */
    static final String FROMID_BUNDLEKEY = "nl.evvilio.clickablezoneimageview.fromid_bundlekey";
    /**
     * Set in onActivityCreated and then changed by the zone callbacks: it holds either the touched
     * part's name or the navigation hint.
     */
    private TextView mMessageText;
    /**
     * The default key matches the start entry (id 0, sex "all") and is also the from-key of the
     * top-level links. It therefore stays in effect when the fragment is created without arguments
     * and without saved state.
     */
    private String mCurrentPartKey = "0_all";

    /**
     * Bundle key for a picture resource id.
     */
    static final String PICTURERESOURCEID_BUNDLEKEY = "nl.evvilio.clickablezoneimageview.pictureresource_bundlekey";

    /**
     * A null key leaves the arguments unset, so onCreate keeps the "0_all" default. Any other key,
     * for example "2_male", is stored in the arguments and becomes mCurrentPartKey.
     */
    public static BodyNavigationFragment newInstance(String currentPartKey) {
        BodyNavigationFragment f = new BodyNavigationFragment();
        if (currentPartKey != null) {
            Bundle args = new Bundle();
            args.putString(FROMID_BUNDLEKEY, currentPartKey);
            f.setArguments(args);
        }
        return f;
    }

    //index startpagina
    public static BodyNavigationFragment newInstance() {
        // Passing null means no arguments bundle is set, which yields the start page built on the
        // "0_all" key.
        return newInstance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the key is restored from the state written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mCurrentPartKey = savedInstanceState.getString(FROMID_BUNDLEKEY);
        }
        // The arguments are read after the saved state, so when both are present the argument key
        // wins. mCurrentPartKey is only assigned here, so both sources hold the same value in
        // practice.
        if (getArguments() != null) {
            mCurrentPartKey = getArguments().getString(FROMID_BUNDLEKEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the key under the same bundle key that onCreate reads back.
        outState.putString(FROMID_BUNDLEKEY, mCurrentPartKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain the navigationMessageText and zoneView ids that
        // onActivityCreated looks up.
        return inflater.inflate(R.layout.bodynav_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //lees alle onderdelen uit de json string en maak hashmaps (onderdelenKeyToImageId, nid, array van navelementen)
        if (bodypartsKeyToImageIdMap == null || linksMap == null) {
            // Builds the static maps if either of them is still missing. The application context
            // is enough here because it is only used for the drawable lookup by name in
            // createStaticDataStructures.
            createStaticDataStructures(getActivity().getApplicationContext());
        }

        View view = getView();
        // Without a view there is nothing to populate, so no zones are added. The static maps may
        // still have been built just before.
        if (view == null) {
            return;
        }

        // Kept in a field because the zone callbacks update it long after this method has
        // returned.
        mMessageText = view.findViewById(R.id.navigationMessageText);
        ClickableZoneImageView zoneView = getView().findViewById(R.id.zoneView);

        // The picture view is created in code and handed to the zone view rather than declared in
        // the layout.
        ImageView imageView = new ImageView(getActivity());
        int resourceId;
        // The picture key is chosen in one of two ways. Example: "2_male" has no picture entry and
        // contains "_male", so split("_")[0] gives "2" and the female key "2_female" is used. A
        // key that is neither mapped nor male gets no fallback, and assigning the missing value to
        // the int resourceId then requires a mapped entry.
        if (!bodypartsKeyToImageIdMap.containsKey(mCurrentPartKey) && mCurrentPartKey.contains("_male")) {
            //afbeelding voor man ontbreekt, gebruik die voor vrouw
            String id = mCurrentPartKey.split("_")[0];
            String femalePictureKey = id + "_female";
            // The female key must be mapped, because a null from get cannot be unboxed into the
            // int.
            resourceId = bodypartsKeyToImageIdMap.get(femalePictureKey);
        } else {
            resourceId = bodypartsKeyToImageIdMap.get(mCurrentPartKey);
        }
        // The resource id can be 0 when getIdentifier found no drawable under the built name,
        // because that result is stored in the map unchanged.
        imageView.setImageResource(resourceId);
        // CENTER_INSIDE scales the picture down to fit the view while keeping its aspect ratio and
        // never crops it.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        zoneView.setImage(imageView);
        // Gives the zone view the zone_box layout resource to use as the shape of the clickable
        // zones.
        zoneView.setZoneShapeResourceId(R.layout.zone_box);

        //loop door alle navigatie elementen
        for (final NavElement nav : linksMap.get(mCurrentPartKey)) {
            // Adds one zone per NavElement listed under the current key, so linksMap must hold a
            // list for that key. Duplicate targets give separate zones: "23_female" has two links
            // to "25_female", one for each breast area.
            ClickableZoneImageView.ZoneClickCallback callback = new ClickableZoneImageView.ZoneClickCallback() {
                // Each callback keeps its own NavElement, so every zone reports its own target key
                // no matter which zone was added last.
                private final NavElement navElement = nav;

                @Override
                public void zoneClicked() {
                    Bundle bundle = new Bundle();
                    // The raw target key is captured before any female fallback, so MainActivity
                    // receives the "_male" key even when the female picture is shown.
                    String currentPartId = navElement.getToKey();
                    boolean showSituationList;
                    // A target with no outgoing links is an end point, so the next screen is the
                    // situation list. A target that has links of its own opens another navigation
                    // level instead.
                    if (!linksMap.containsKey(navElement.getToKey())) {
                        showSituationList = true;
                    } else {
                        showSituationList = false;
                    }
                    if (showSituationList) {//onderdeel is eindpunt: ga naar situaties
                        String toKey = navElement.getToKey();
                        // The same male-to-female picture fallback as in onActivityCreated.
                        // Example: target "385_male" has no links and no picture entry, so the
                        // picture of "385_female" is used.
                        if (!bodypartsKeyToImageIdMap.containsKey(toKey) && toKey.contains("_male")) {
                            //afbeelding voor man ontbreekt, gebruik die voor vrouw
                            String id = toKey.split("_")[0];
                            toKey = id + "_female";
                        }
                        // The result is kept as an Integer, which lets an unmapped key show up as
                        // null here instead of failing on unboxing.
                        Integer resourceId = bodypartsKeyToImageIdMap.get(toKey);
                        // MainActivity is only called when a picture id was found. Otherwise the
                        // tap is just logged and nothing navigates.
                        if (toKey != null && resourceId != null) {
                            bundle.putInt(PICTURERESOURCEID_BUNDLEKEY, resourceId);
                            ((MainActivity) getActivity()).bodyPartClicked(currentPartId, resourceId);
                            //ga naar situaties
                        } else {
                            // Logs both the key used for the picture lookup and the original
                            // target key, so a failed fallback can be told apart from a wrong
                            // link.
                            Log.d(getClass().toString(), "resourceId not available for toKey '" + toKey + "'' and currentPartId '" + currentPartId + "'");
                        }
                    } else {//onderdeel moet worden verfijnd: ga naar navigatie
                        ((MainActivity) getActivity()).bodyPartClicked(currentPartId);
                    }
                }

                @Override
                public void zoneTouched() {
                    try {
                        // Touching a zone shows the target's name before any click happens. The
                        // same fallback is used so that male-only links find the female entry.
                        String toKey = navElement.getToKey();
                        if (!bodypartsKeyToImageIdMap.containsKey(toKey) && toKey.contains("_male")) {
                            //afbeelding voor man ontbreekt, gebruik die voor vrouw
                            String id = toKey.split("_")[0];
                            toKey = id + "_female";
                        }
                        // Only keys present in bodypartsString have a JSON entry. A link target
                        // missing from it, such as "60_female", leaves the message text unchanged.
                        JSONObject json = bodypartsKeyToJSONObject.get(toKey);
                        if (json != null) {
                            // getString throws JSONException when "name" is absent, and the catch
                            // below handles that.
                            String title = json.getString("name");
                            if (title != null) {
                                mMessageText.setText(title);
                            } else {
                                Log.d(getClass().toString(), "json not available for toKey '" + toKey + "''");
                            }
                        }
                    } catch (JSONException e) {
                        // A missing or unreadable name only prints a stack trace, and the message
                        // text keeps its previous content.
                        e.printStackTrace();
                    }
                }

                @Override
                public void zoneEmptyRelease() {
                    // A release that ends outside every zone restores the default navigation hint
                    // from resources.
                    mMessageText.setText(R.string.bodypart_navigation_hint);
                }
            };
            // The JSON values are narrowed from double to float and passed on unchanged. For the
            // first top-level link, x 72.7, y 0.6, w 20 and h 17.9 go straight to
            // addClickableZone.
            float x = (float) nav.getX();
            float y = (float) nav.getY();
            float w = (float) nav.getW();
            float h = (float) nav.getH();
            zoneView.addClickableZone(x, y, w, h, callback);
        }


    }

    /**
     * One clickable rectangle parsed from a link entry, together with the part key it leads to. It
     * is immutable once constructed.
     */
    private static class NavElement {
        private double x, y, w, h;
        private String toKey;

        /**
         * Boxed Double parameters are unboxed on assignment, so passing null would throw.
         * createStaticDataStructures always passes the results of getDouble.
         */
        NavElement(Double x, Double y, Double w, Double h, String toKey) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.toKey = toKey;
        }

        double getX() {
            return x;
        }

        double getY() {
            return y;
        }

        public double getW() {
            return w;
        }

        double getH() {
            return h;
        }

        String getToKey() {
            return toKey;
        }

        @Override
        public String toString() {
            // Output example for the first link: "[72.7,0.6,20.0,17.9,2_male]". Doubles always
            // print with a decimal point, so 20 appears as 20.0.
            return "[" + x + "," + y + "," + w + "," + h + "," + toKey + "]";
        }
    }

    //mogelijke links vanuit een lichaamsdeel
    public static Map<String, List<NavElement>> linksMap;

    //onderdeel sleutel (id en geslacht) naar bijbehorend JSon object
    public static Map<String, JSONObject> bodypartsKeyToJSONObject;

    //onderdeel sleutel (id en geslacht) naar bijbehorende afbeelding
    public static Map<String, Integer> bodypartsKeyToImageIdMap;

    //onderdeel naam naar bijbehorend id (uniek)
    public static Map<String, Integer> bodypartsNameToNid;

    /**
     * The four field names read from every entry in bodypartsString. The id and sex fields form
     * the map key, and the img field supplies the drawable name.
     */
    static final String KEY_ID = "id";
    static final String KEY_SEX = "geslacht";
    static final String KEY_IMAGERESID = "img";
    static final String KEY_NAME = "name";

    //key : id en geslacht (bv _male voor man, _female voor vrouw), val: json object met id, geslacht, img en name
    private static final String bodypartsString =
            "[" +
                    "{\"id\":0,\"geslacht\":\"all\",\"img\":\"anatomical_image_large.png\",\"name\":\"\"}," +

                    "{\"id\":2,\"geslacht\":\"female\",\"img\":\"head.png\",\"name\":\"Hoofd hals\"}," +
                    "{\"id\":23,\"geslacht\":\"female\",\"img\":\"chest.png\",\"name\":\"Borstkas\"}," +
                    "{\"id\":9,\"geslacht\":\"female\",\"img\":\"abdomen.png\",\"name\":\"Buik\"}," +
                    "{\"id\":6,\"geslacht\":\"female\",\"img\":\"arm.png\",\"name\":\"Arm\"}," +
                    "{\"id\":365,\"geslacht\":\"female\",\"img\":\"pelvis.png\",\"name\":\"Bekken\"}," +

                    "{\"id\":4,\"geslacht\":\"female\",\"img\":\"cervix_neck.jpg\",\"name\":\"Hals nek\"}," +
                    "{\"id\":35,\"geslacht\":\"female\",\"img\":\"brain.jpg\",\"name\":\"Hersenen\"}," +
                    "{\"id\":61,\"geslacht\":\"female\",\"img\":\"eye.jpg\",\"name\":\"Oog\"}," +
                    "{\"id\":387,\"geslacht\":\"female\",\"img\":\"ear.jpg\",\"name\":\"Oor\"}," +
                    "{\"id\":385,\"geslacht\":\"female\",\"img\":\"skin.jpg\",\"name\":\"Hoofdhuid\"}," +
                    "{\"id\":384,\"geslacht\":\"female\",\"img\":\"nose.jpg\",\"name\":\"Neus\"}," +
                    "{\"id\":386,\"geslacht\":\"female\",\"img\":\"mouth_throat.jpg\",\"name\":\"Mond keel\"}," +

                    "{\"id\":29,\"geslacht\":\"female\",\"img\":\"lungs.jpg\",\"name\":\"Longen\"}," +
                    "{\"id\":25,\"geslacht\":\"female\",\"img\":\"breast.jpg\",\"name\":\"Borsten\"}," +
                    "{\"id\":24,\"geslacht\":\"female\",\"img\":\"heart.jpg\",\"name\":\"Hart\"}," +
                    "{\"id\":390,\"geslacht\":\"female\",\"img\":\"spine.jpg\",\"name\":\"Wervelkolom\"}," +

                    "{\"id\":389,\"geslacht\":\"female\",\"img\":\"elbow.jpg\",\"name\":\"Elleboog\"}," +
                    "{\"id\":7,\"geslacht\":\"female\",\"img\":\"hand.jpg\",\"name\":\"Hand\"}," +
                    "{\"id\":22,\"geslacht\":\"female\",\"img\":\"shoulder.jpg\",\"name\":\"Schouder\"}," +

                    "{\"id\":391,\"geslacht\":\"female\",\"img\":\"liver.jpg\",\"name\":\"Lever\"}," +
                    "{\"id\":392,\"geslacht\":\"female\",\"img\":\"stomach.jpg\",\"name\":\"Maag\"}," +
                    "{\"id\":393,\"geslacht\":\"female\",\"img\":\"galbladder.jpg\",\"name\":\"Galblaas\"}," +
                    "{\"id\":394,\"geslacht\":\"female\",\"img\":\"pancreas.jpg\",\"name\":\"Alvleesklier\"}," +
                    "{\"id\":395,\"geslacht\":\"female\",\"img\":\"colon.jpg\",\"name\":\"Dikke darm\"}," +
                    "{\"id\":399,\"geslacht\":\"female\",\"img\":\"kidney.jpg\",\"name\":\"Nier\"}," +

                    "{\"id\":397,\"geslacht\":\"female\",\"img\":\"pelvis.jpg\",\"name\":\"Bekken\"}," +
                    "{\"id\":406,\"geslacht\":\"female\",\"img\":\"uterus.jpg\",\"name\":\"Baarmoeder\"}," +
                    "{\"id\":398,\"geslacht\":\"female\",\"img\":\"bladder.jpg\",\"name\":\"Blaas\"}," +
                    "{\"id\":407,\"geslacht\":\"female\",\"img\":\"ovary.jpg\",\"name\":\"Eierstok\"}," +
                    "{\"id\":404,\"geslacht\":\"female\",\"img\":\"rectum.jpg\",\"name\":\"Endeldarm\"}," +

                    "{\"id\":36,\"geslacht\":\"female\",\"img\":\"hip.jpg\",\"name\":\"Heup\"}," +
                    "{\"id\":10,\"geslacht\":\"female\",\"img\":\"knee.jpg\",\"name\":\"Knie\"}," +

                    "{\"id\":396,\"geslacht\":\"female\",\"img\":\"leg_lower.jpg\",\"name\":\"Onderbeen\"}," +
                    "{\"id\":37,\"geslacht\":\"female\",\"img\":\"foot.jpg\",\"name\":\"Voet\"}," +

                    "{\"id\":0,\"geslacht\":\"child\",\"img\":\"child_detail.jpg\",\"name\":\"Kind\"}," +

                    "{\"id\":23,\"geslacht\":\"male\",\"img\":\"chest.png\",\"name\":\"Borstkas\"}," +
                    "{\"id\":9,\"geslacht\":\"male\",\"img\":\"abdomen.png\",\"name\":\"Buik\"}," +
                    "{\"id\":365,\"geslacht\":\"male\",\"img\":\"pelvis.png\",\"name\":\"Bekken\"}," +
                    "{\"id\":401,\"geslacht\":\"male\",\"img\":\"prostate.jpg\",\"name\":\"Prostaat\"}," +
                    "{\"id\":400,\"geslacht\":\"male\",\"img\":\"penis.jpg\",\"name\":\"Penis\"}," +

                    "{\"id\":63,\"geslacht\":\"female\",\"img\":\"leg.png\",\"name\":\"Been\"}," +
                    "{\"id\":408,\"geslacht\":\"female\",\"img\":\"vagina.jpg\",\"name\":\"Vagina\"}," +

                    "{\"id\":403,\"geslacht\":\"female\",\"img\":\"spine.jpg\",\"name\":\"Wervelkolom\"},"
                    + " {\"id\": 402, \"geslacht\": \"male\", \"img\":\"testicle.jpg\",\"name\":\"Zaadbal\"}"
                    +
            "]";

    //key: van_id en van_geslacht, per link: nieuw nav element
    static final String KEY_FROMID = "van_id";
    /**
     * Field names of a link entry. The from-id and from-sex fields form the key the link is filed
     * under, and the to-id and to-sex fields form its target key.
     */
    static final String KEY_TOID = "naar_id";
    static final String KEY_FROMSEX = "van_geslacht";
    static final String KEY_TOSEX = "naar_geslacht";
    /**
     * The four rectangle values are read with getDouble, so the integer values in the JSON, such
     * as "w":20, parse as well.
     */
    static final String KEY_X = "x";
    static final String KEY_Y = "y";
    static final String KEY_W = "w";
    static final String KEY_H = "h";

    /**
     * Every link object becomes one NavElement in the list of its from-key, and the lists keep the
     * order of this array. A target key only leads to another navigation level if it also appears
     * here as a from-key.
     */
    private static final String linksString =
            "["
                    + "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":72.7,\"y\":0.6,\"w\":20,\"h\":17.9,\"naar_id\":2,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":70,\"y\":20,\"w\":27.3,\"h\":19.8,\"naar_id\":23,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":70.4,\"y\":47.3,\"w\":24,\"h\":8.1,\"naar_id\":365,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":78,\"y\":57.3,\"w\":16.7,\"h\":41.3,\"naar_id\":63,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":83.5,\"y\":25.5,\"w\":10.4,\"h\":15.6,\"naar_id\":6,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":70.4,\"y\":35.3,\"w\":19.1,\"h\":11.8,\"naar_id\":9,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":14.9,\"y\":17.6,\"w\":25.8,\"h\":11.1,\"naar_id\":23,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":14.9,\"y\":43.4,\"w\":23.6,\"h\":8.2,\"naar_id\":365,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":17.6,\"y\":1.9,\"w\":19.1,\"h\":16,\"naar_id\":2,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":18.2,\"y\":30.4,\"w\":18.2,\"h\":11.6,\"naar_id\":9,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":3.5,\"y\":18.2,\"w\":10.9,\"h\":40.6,\"naar_id\":6,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":11.8,\"y\":50.8,\"w\":14.5,\"h\":47.6,\"naar_id\":63,\"naar_geslacht\":\"female\"}," +

                    "{\"van_id\":0,\"van_geslacht\":\"all\",\"x\":40.2,\"y\":26.1,\"w\":24.4,\"h\":72.9,\"naar_id\":0,\"naar_geslacht\":\"child\"}," +

                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":13,\"y\":56.4,\"w\":16.8,\"h\":32,\"naar_id\":385,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":3.4,\"y\":2,\"w\":73,\"h\":9.4,\"naar_id\":385,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":22.4,\"y\":14,\"w\":53,\"h\":33,\"naar_id\":35,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":82,\"y\":46.6,\"w\":13,\"h\":16.6,\"naar_id\":384,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":60,\"y\":63,\"w\":30.2,\"h\":21.8,\"naar_id\":386,\"naar_geslacht\":\"female\"}," +

                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":71.8,\"y\":37.2,\"w\":13,\"h\":16.6,\"naar_id\":61,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":33.2,\"y\":42.6,\"w\":24.8,\"h\":25.8,\"naar_id\":387,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":60,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"female\",\"x\":33,\"y\":70.2,\"w\":30.6,\"h\":28.2,\"naar_id\":4,\"naar_geslacht\":\"female\"}," +

                    "{\"van_id\":23,\"van_geslacht\":\"female\",\"x\":20.6,\"y\":51.2,\"w\":25,\"h\":25,\"naar_id\":25,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"female\",\"x\":61.4,\"y\":51.2,\"w\":25,\"h\":25,\"naar_id\":25,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"female\",\"x\":42.6,\"y\":33.2,\"w\":22,\"h\":42,\"naar_id\":24,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"female\",\"x\":22,\"y\":25.6,\"w\":24.4,\"h\":60,\"naar_id\":29,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"female\",\"x\":53.6,\"y\":25.6,\"w\":24.4,\"h\":60,\"naar_id\":29,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"female\",\"x\":42.4,\"y\":77.6,\"w\":15.8,\"h\":20.6,\"naar_id\":390,\"naar_geslacht\":\"female\"}," +

                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":38,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":25,\"y\":33.2,\"w\":52,\"h\":58,\"naar_id\":395,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":27.2,\"y\":5,\"w\":39.6,\"h\":25.8,\"naar_id\":391,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":44.2,\"y\":12.4,\"w\":23,\"h\":17,\"naar_id\":392,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":8,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":38.4,\"y\":22.2,\"w\":7,\"h\":9.2,\"naar_id\":393,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"female\",\"x\":43,\"y\":28.8,\"w\":18.6,\"h\":5,\"naar_id\":394,\"naar_geslacht\":\"female\"}," +

                    "{\"van_id\":6,\"van_geslacht\":\"female\",\"x\":2.2,\"y\":61,\"w\":21.6,\"h\":37,\"naar_id\":7,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":6,\"van_geslacht\":\"female\",\"x\":78.2,\"y\":2.4,\"w\":20,\"h\":20.8,\"naar_id\":22,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":6,\"van_geslacht\":\"female\",\"x\":50.2,\"y\":46,\"w\":22.4,\"h\":24,\"naar_id\":389,\"naar_geslacht\":\"female\"}," +

                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":367,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":30.8,\"y\":16.6,\"w\":13,\"h\":20.6,\"naar_id\":399,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":57.4,\"y\":12.8,\"w\":13,\"h\":20.6,\"naar_id\":399,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":44.6,\"y\":56,\"w\":13,\"h\":7.6,\"naar_id\":404,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":46.2,\"y\":81.4,\"w\":8,\"h\":9,\"naar_id\":404,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":47.6,\"y\":89.8,\"w\":5.4,\"h\":6.8,\"naar_id\":408,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":41,\"y\":67,\"w\":20.4,\"h\":14.4,\"naar_id\":398,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":402,\"naar_geslacht\":\"female\"}," +//zaadbal
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":32.2,\"y\":62.6,\"w\":8.4,\"h\":8.4,\"naar_id\":407,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":61.8,\"y\":62.6,\"w\":8.4,\"h\":8.4,\"naar_id\":407,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":43.4,\"y\":62.2,\"w\":15.4,\"h\":5.8,\"naar_id\":406,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":65.6,\"y\":42.2,\"w\":16.4,\"h\":18.6,\"naar_id\":397,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":400,\"naar_geslacht\":\"female\"}," +//penis
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":45.2,\"y\":2.2,\"w\":10.4,\"h\":53.6,\"naar_id\":403,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"female\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":401,\"naar_geslacht\":\"female\"}," +//prostaat


                    "{\"van_id\":63,\"van_geslacht\":\"female\",\"x\":33.4,\"y\":46,\"w\":16.8,\"h\":16.8,\"naar_id\":10,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":63,\"van_geslacht\":\"female\",\"x\":32.2,\"y\":8.2,\"w\":17,\"h\":17,\"naar_id\":36,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":63,\"van_geslacht\":\"female\",\"x\":32.4,\"y\":82.6,\"w\":15.2,\"h\":15,\"naar_id\":37,\"naar_geslacht\":\"female\"}," +
                    "{\"van_id\":63,\"van_geslacht\":\"female\",\"x\":33.8,\"y\":66.8,\"w\":14,\"h\":20.2,\"naar_id\":396,\"naar_geslacht\":\"female\"}," +
                    //male
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":13,\"y\":56.4,\"w\":16.8,\"h\":32,\"naar_id\":385,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":3.4,\"y\":2,\"w\":73,\"h\":9.4,\"naar_id\":385,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":22.4,\"y\":14,\"w\":53,\"h\":33,\"naar_id\":35,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":82,\"y\":46.6,\"w\":13,\"h\":16.6,\"naar_id\":384,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":60,\"y\":63,\"w\":30.2,\"h\":21.8,\"naar_id\":386,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":71.8,\"y\":37.2,\"w\":13,\"h\":16.6,\"naar_id\":61,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":33.2,\"y\":42.6,\"w\":24.8,\"h\":25.8,\"naar_id\":387,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":60,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":2,\"van_geslacht\":\"male\",\"x\":33,\"y\":70.2,\"w\":30.6,\"h\":28.2,\"naar_id\":4,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":6,\"van_geslacht\":\"male\",\"x\":2.2,\"y\":61,\"w\":21.6,\"h\":37,\"naar_id\":7,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":6,\"van_geslacht\":\"male\",\"x\":78.2,\"y\":2.4,\"w\":20,\"h\":20.8,\"naar_id\":22,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":6,\"van_geslacht\":\"male\",\"x\":50.2,\"y\":46,\"w\":22.4,\"h\":24,\"naar_id\":389,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":23,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":25,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":25,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"male\",\"x\":22,\"y\":25.6,\"w\":24.4,\"h\":60,\"naar_id\":29,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"male\",\"x\":53.6,\"y\":25.6,\"w\":24.4,\"h\":60,\"naar_id\":29,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"male\",\"x\":43,\"y\":77.6,\"w\":15.8,\"h\":20.6,\"naar_id\":390,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":23,\"van_geslacht\":\"male\",\"x\":42.6,\"y\":33.2,\"w\":22,\"h\":42,\"naar_id\":24,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":38,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":25,\"y\":33.2,\"w\":52,\"h\":58,\"naar_id\":395,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":27.2,\"y\":5,\"w\":39.6,\"h\":25.8,\"naar_id\":391,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":44.2,\"y\":12.4,\"w\":23,\"h\":17,\"naar_id\":392,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":8,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":38.4,\"y\":22.2,\"w\":7,\"h\":9.2,\"naar_id\":393,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":9,\"van_geslacht\":\"male\",\"x\":43,\"y\":28.8,\"w\":18.6,\"h\":5,\"naar_id\":394,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":367,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":32.4,\"y\":14.5,\"w\":13,\"h\":20.5,\"naar_id\":399,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":59,\"y\":10.8,\"w\":13,\"h\":20.5,\"naar_id\":399,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":44.6,\"y\":41.6,\"w\":17.8,\"h\":10.4,\"naar_id\":404,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":47.6,\"y\":69.7,\"w\":8.8,\"h\":6.4,\"naar_id\":404,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":48.2,\"y\":78.5,\"w\":10.6,\"h\":15.9,\"naar_id\":400,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":41.4,\"y\":52,\"w\":20.4,\"h\":14.3,\"naar_id\":398,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":407,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":407,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":408,\"naar_geslacht\":\"male\"}," +//vagina
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":1,\"y\":0,\"w\":0,\"h\":0,\"naar_id\":406,\"naar_geslacht\":\"male\"}," +//baarmoeder
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":42.6,\"y\":77.1,\"w\":6.8,\"h\":14.9,\"naar_id\":402,\"naar_geslacht\":\"male\"}," +//zaadbal
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":60.8,\"y\":31.5,\"w\":16.4,\"h\":26.7,\"naar_id\":397,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":48,\"y\":65.1,\"w\":7.6,\"h\":4.8,\"naar_id\":401,\"naar_geslacht\":\"male\"}," +//prostaat
                    "{\"van_id\":365,\"van_geslacht\":\"male\",\"x\":45.2,\"y\":2.2,\"w\":10.4,\"h\":40.6,\"naar_id\":403,\"naar_geslacht\":\"male\"}," +

                    "{\"van_id\":63,\"van_geslacht\":\"male\",\"x\":33.4,\"y\":46,\"w\":16.8,\"h\":16.8,\"naar_id\":10,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":63,\"van_geslacht\":\"male\",\"x\":32.2,\"y\":8.2,\"w\":17,\"h\":17,\"naar_id\":36,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":63,\"van_geslacht\":\"male\",\"x\":32.4,\"y\":82.6,\"w\":15.2,\"h\":15,\"naar_id\":37,\"naar_geslacht\":\"male\"}," +
                    "{\"van_id\":63,\"van_geslacht\":\"male\",\"x\":33.8,\"y\":66.8,\"w\":14,\"h\":20.2,\"naar_id\":396,\"naar_geslacht\":\"male\"}" +


                    "]";

    /**
     * Parses the two embedded arrays into the static maps. Each of the two blocks has its own null
     * guard, so each is parsed at most once while its map stays set. A JSONException ends parsing
     * and only prints a stack trace, leaving whatever was built so far in the fields.
     */
    private static void createStaticDataStructures(Context context) {
        try {
            //lees alle onderdelen uit de json string en maak hashmaps (onderdelenKeyToImageId, nid)
            if (bodypartsKeyToImageIdMap == null) {
                // The three part maps are created together and filled in one pass, which is why
                // callers may test any one of them to decide whether parsing is still needed.
                JSONArray json = new JSONArray(bodypartsString);
                bodypartsKeyToJSONObject = new HashMap<>();
                bodypartsKeyToImageIdMap = new HashMap<>();
                bodypartsNameToNid = new HashMap<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject o = json.getJSONObject(i);
                    Integer nid = o.getInt(KEY_ID);
                    // The map key joins the id and the sex, so the same id can have separate
                    // entries: "23_female" and "23_male" are both built.
                    String key = nid + "_" + o.getString(KEY_SEX);
                    String name = o.getString(KEY_NAME);
                    // The regex "\\." splits on a literal dot, and index 0 drops the file
                    // extension. Example: "chest.png" becomes "chest", and the next line prefixes
                    // the sex to give "female_chest".
                    String resourceName = o.getString(KEY_IMAGERESID).split("\\.")[0];
                    resourceName = o.getString(KEY_SEX) + "_" + resourceName;
                    // getIdentifier looks up a drawable by name in this app's package and returns
                    // 0 when no drawable has that name. That 0 is stored like any other id.
                    int pictureResId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    bodypartsKeyToJSONObject.put(key, o);
                    bodypartsKeyToImageIdMap.put(key, pictureResId);
                    // Names are not unique, so a later entry replaces an earlier one. "Bekken" is
                    // put for 365, then 397, then 365 again, so it ends up mapped to 365.
                    // "Wervelkolom" ends up as 403.
                    bodypartsNameToNid.put(name, nid);
                }

            }


            //lees alle navigatie elementen uit de json string en maak hashmaps
            if (linksMap == null) {
                JSONArray linksJson = new JSONArray(linksString);
                linksMap = new HashMap<>();
                for (int i = 0; i < linksJson.length(); i++) {
                    JSONObject link = linksJson.getJSONObject(i);
                    // getInt and String.valueOf turn "van_id":0 with "van_geslacht":"all" into
                    // "0_all", the same form as the part keys.
                    String fromKey = String.valueOf(link.getInt(KEY_FROMID)) + "_" + link.getString(KEY_FROMSEX);
                    String toKey = String.valueOf(link.getInt(KEY_TOID)) + "_" + link.getString(KEY_TOSEX);
                    // The list for a from-key is created when its first link is read, and every
                    // later link with the same key is appended to it.
                    if (!linksMap.containsKey(fromKey)) {
                        linksMap.put(fromKey, new ArrayList<NavElement>());
                    }
                    NavElement nav = new NavElement(
                            link.getDouble(KEY_X),
                            link.getDouble(KEY_Y),
                            link.getDouble(KEY_W),
                            link.getDouble(KEY_H),
                            toKey);
                    // Append order follows the JSON array, so zones are added to the view in that
                    // order as well.
                    linksMap.get(fromKey).add(nav);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * The guard tests the image map, but the JSON map is built in the same block, so after this
     * call both are set unless parsing failed.
     */
    public static Map<String, JSONObject> getBodypartsKeyToJSONObject(Context context) {
        if (bodypartsKeyToImageIdMap == null) {
            createStaticDataStructures(context);
        }
        return bodypartsKeyToJSONObject;
    }


    /**
     * Guarded by the name map itself. Calling createStaticDataStructures also builds the link map
     * if that is still missing.
     */
    public static Map<String, Integer> getBodypartsNameToNid(Context context) {
        if (bodypartsNameToNid == null) {
            createStaticDataStructures(context);
        }

        return bodypartsNameToNid;
    }


    @Override
    protected String getFragmentTag() {
        // Returns the shared body-part tag from MainActivity, which the base fragment uses to
        // identify this fragment.
        return MainActivity.FRAGMENT_TAG_BODY_PART;
    }


}
