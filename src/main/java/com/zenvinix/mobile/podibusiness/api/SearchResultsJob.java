/*
 * Fetches one page of doctor appointment search results and posts the outcome on the default
 * EventBus as a SerializableNamedObjectList. onRun builds a GET URL from the hospital, specialty,
 * date, doctor name, page and offset, and sends it with the stored access token. On a SUCCESS
 * reply, each entry of the data object becomes a PersonalInfo whose setters hold the entry's
 * values. Entries are grouped into one Section per doctor name, each listing distinct hospitals,
 * and the sections are posted with the reply's status. Only the newest instance sends a request,
 * and an invalid-token reply allows one refresh and rerun.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedObjectList;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.model.PersonalInfo;
import com.zenvinix.mobile.podibusiness.model.Section;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_SEARCH_RESULTS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class SearchResultsJob extends BaseJob {
    private static final String TAG = SearchResultsJob.class.getSimpleName();
    /**
     * Shared by all SearchResultsJob instances; its value is the id of the last one created, so a
     * newer search makes older queued searches return without requesting or posting anything.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private int pageNumber;
    /**
     * Counts runs of this instance; the token refresh and rerun are tried only while it is below
     * 2.
     */
    private int retryCount;
    private String hospitalId;
    private String specialtyId;
    private String appointmentDate;
    private String doctorName;
    /**
     * pageNumber and offset are sent unchanged as the page and offset query parameters.
     */
    private int offset;

    /**
     * Only stores the search filters; the request is made when the queue calls onRun.
     */
    public SearchResultsJob(String authToken, int pageNumber, String hospitalId,String specialtyId, String appointmentDate, String doctorName,int offset) {
        super();
        this.pageNumber = pageNumber;
        this.hospitalId = hospitalId;
        this.specialtyId = specialtyId;
        this.appointmentDate = appointmentDate;
        this.doctorName = doctorName;
        this.offset = offset;
        Log.d(TAG, "GetSearchResultsWebJobcheck2: ");
    }

    /**
     * Both callbacks are empty; results and failures are reported only from onRun.
     */
    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() {
        // Only the most recently created job sends the request.
        if (instanceId != instanceCounter.get()) {
            return;
        }
        retryCount++;
        try {
            // 180-second connect, read and write timeouts, three times those of PostChallengeJob;
            // a timeout throws into the outer catch and is reported as ERROR.
            okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(180, TimeUnit.SECONDS)
                    .build();
            SharedPreferences pref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE); // 0 - for private mode
            // Only the name and date are URL-encoded, with spaces becoming plus signs, so "a b"
            // becomes "a+b". hospitalId and specialtyId are inserted as given. A null name or date
            // makes encode throw, which ends in the outer ERROR event.
            String doctorName = URLEncoder.encode(this.doctorName, "utf-8");
            String date = URLEncoder.encode(this.appointmentDate, "utf-8");
            String url = BASE_URL + GET_SEARCH_RESULTS + "?hosId=" + hospitalId + "&specId="+ specialtyId + "&date="+ date + "&name="+ doctorName + "&page=" + pageNumber + "&offset=" + offset;
            Log.d(TAG,"GET_SEARCH_RESULTS: "+url);

            okhttp3.Request.Builder builder6 = new okhttp3.Request.Builder();
            builder6.header(AUTHORIZATION, pref.getString(ACCESS_TOKEN, ""));
            builder6.get();
            builder6.url(url);
            okhttp3.Request request6 = builder6.build();

            // Blocks until the whole body is read; the HTTP status code is not checked, only the
            // body text.
            String responseStr6 = okHttpClient.newCall(request6).execute().body().string();
            Log.d(TAG,"GET_SEARCH_RESULTS Response: "+responseStr6);

            if (responseStr6 != null) {
                // A body mentioning TEMPORARILY_UNAVAILABLE is not parsed. It is passed on with
                // that status, whereas PostChallengeJob reports the same case as ERROR.
                if (!responseStr6.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr6);

                        // Only a SUCCESS status leads to parsing; data must be a JSON object,
                        // otherwise getJSONObject throws into the catch below and ERROR is posted.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String status = jsonObject.getString("status");
                            JSONObject object = jsonObject.getJSONObject("data");
                            Log.d(TAG, "GET_SEARCH_RESULTS Response1: ");
                            ArrayList<PersonalInfo> personalInfoList = new ArrayList<>();

                            ArrayList<Section> sections = new ArrayList<>();
                            Log.d(TAG, "GET_SEARCH_RESULTS Response2: ");
                            Iterator<String> jsonObjectKeyz = object.keys();
                            while (jsonObjectKeyz.hasNext()) {
                                String key = jsonObjectKeyz.next();

                                try {
                                    // A value that is not an object throws ClassCastException,
                                    // which the JSONException catch below does not handle, so it
                                    // ends the whole parse with one ERROR event.
                                    JSONObject dataObj = (JSONObject) object.get(key);

                                    PersonalInfo personalInfo = new PersonalInfo();
                                    Log.d(TAG, "GET_SEARCH_RESULTS Response3: ");
                                    personalInfo.setPrefix(key);
                                    // Every field except DoctorNotes is required; a missing one
                                    // throws JSONException for this entry only.
                                    personalInfo.setSuffix(dataObj.getString("AppDate"));
                                    personalInfo.setMiddleName(dataObj.getString("AppDay"));
                                    personalInfo.setEmail(dataObj.getString("HosName"));
                                    personalInfo.setAddress(dataObj.getString("HosCode"));
                                    personalInfo.setNic(dataObj.getString("SpecializationId"));
                                    personalInfo.setGender(dataObj.getString("HosTown"));
                                    personalInfo.setFirstName(dataObj.getString("DocName"));
                                    personalInfo.setLastName(dataObj.getString("DoctorNo"));
                                    personalInfo.setPhone(dataObj.getString("SpecName"));
                                    if(dataObj.has("DoctorNotes") && !dataObj.isNull("DoctorNotes")){
                                        personalInfo.setTitle(dataObj.getString("DoctorNotes"));
                                    }
                                    personalInfoList.add(personalInfo);
                                } catch (JSONException ex) {
                                    // A broken entry posts an ERROR event and is skipped, but the
                                    // loop goes on and the SUCCESS list is still posted at the
                                    // end, so a subscriber can receive both.
                                    Log.d(TAG, "GET_SEARCH_RESULTS Response Exception: " + ex.getMessage());
                                    SerializableNamedObjectList event = new SerializableNamedObjectList(ERROR,null);
                                    EventBus.getDefault().post(event);
                                }
                                Log.d(TAG, "GET_SEARCH_RESULTS Response4: ");
                                // One section per entry key; repeated entries are skipped
                                for (PersonalInfo personalInfo : personalInfoList) {
                                    Log.d(TAG, "GET_SEARCH_RESULTS Response5: ");
                                    // After each key, grouping runs over the whole list gathered
                                    // so far, so earlier entries are seen again and the name check
                                    // stops them from adding duplicates. Names are compared
                                    // without case, and the first entry with a given name becomes
                                    // the section header.
                                    if(sections.size() > 0){
                                        boolean sectionfound = false;
                                        for(Section section: sections){
                                            if(section.getHeader().getFirstName().equalsIgnoreCase(personalInfo.getFirstName())){
                                                Log.d(TAG, "GET_SEARCH_RESULTS Response5Check1: "+section.getHeader().getFirstName());
                                                sectionfound = true;
                                            }
                                        }
                                        if(!sectionfound){
                                            Log.d(TAG, "GET_SEARCH_RESULTS Response5Check2: "+personalInfo.getFirstName());
                                            // Entries named "X", "x" and "Y", arriving in that
                                            // order, give two sections, headed by the "X" and "Y"
                                            // entries.
                                            Section section = new Section(personalInfo,new ArrayList<>());
                                            sections.add(section);
                                        }
                                    }else {
                                        Log.d(TAG, "GET_SEARCH_RESULTS Response5Check3: "+personalInfo.getFirstName());
                                        Section section = new Section(personalInfo,new ArrayList<>());
                                        sections.add(section);
                                    }


                                }
                                Log.d(TAG, "GET_SEARCH_RESULTS Response8: "+sections.size());

                                // Add each hospital to its section once
                                for (PersonalInfo personalInfo : personalInfoList) {
                                    Log.d(TAG, "GET_SEARCH_RESULTS Response6: ");
                                    for(Section section: sections){
                                        // Hospitals are matched to a section by doctor name and
                                        // kept distinct by HosCode, which is stored as the
                                        // address; each Hospital takes HosCode as address and
                                        // HosName as name. For example, X at codes H1, H2 and H1
                                        // again yields items H1 and H2.
                                        if(personalInfo.getFirstName().equalsIgnoreCase(section.getHeader().getFirstName())){
                                            boolean hospitalfound = false;
                                            for(Hospital hospital2: section.getItems()){
                                                if(personalInfo.getAddress().equalsIgnoreCase(hospital2.getAddress())){
                                                    hospitalfound = true;
                                                }
                                            }
                                            if(!hospitalfound){
                                                Hospital hospital = new Hospital();
                                                hospital.setAddress(personalInfo.getAddress());
                                                hospital.setName(personalInfo.getEmail());
                                                section.addItem(hospital);
                                            }

                                        }
                                    }
                                }
                            }

                            Log.d(TAG, "GET_SEARCH_RESULTS Response7: "+sections.size());

                            // The reply's status string is passed on as the event name, together
                            // with the sections, which are empty when data has no keys.
                            SerializableNamedObjectList event = new SerializableNamedObjectList(status, sections);
                            EventBus.getDefault().post(event);
                        } else {
                            // On an invalid token, the first run has retryCount 1, so a SUCCESS
                            // refresh reruns onRun; that rerun counts 2, and a second
                            // invalid-token reply posts ERROR instead.
                            if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                if (retryCount < 2) {
                                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                                        this.onRun();
                                    } else {
                                        // The refresh did not return SUCCESS, so the outcome is
                                        // reported as INVALID_TOKEN.
                                        SerializableNamedObjectList event = new SerializableNamedObjectList(INVALID_TOKEN, null);
                                        EventBus.getDefault().post(event);
                                    }
                                } else {
                                    SerializableNamedObjectList event = new SerializableNamedObjectList(ERROR, null);
                                    EventBus.getDefault().post(event);
                                }
                            }  else {
                                // Any other non-success reply, including one without a status,
                                // posts ERROR with no list.
                                SerializableNamedObjectList event = new SerializableNamedObjectList(ERROR, null);
                                EventBus.getDefault().post(event);
                            }
                        }
                    } catch (Exception e) {
                        // Reached when the body is not JSON, when data is not an object, or when
                        // an entry is not an object.
                        e.printStackTrace();
                        SerializableNamedObjectList event = new SerializableNamedObjectList(ERROR, null);
                        EventBus.getDefault().post(event);
                    }
                } else {
                    SerializableNamedObjectList event = new SerializableNamedObjectList(TEMPORARILY_UNAVAILABLE, null);
                    EventBus.getDefault().post(event);

                }
            } else {
                SerializableNamedObjectList event = new SerializableNamedObjectList(ERROR, null);
                EventBus.getDefault().post(event);
            }

        } catch (Exception e) {
            // Failures before parsing, including timeouts and encoding a null filter, are reported
            // as ERROR without printing the exception.
            SerializableNamedObjectList event = new SerializableNamedObjectList(ERROR, null);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Returns null instead of a RetryConstraint; because onRun catches every Exception itself,
     * only throwables outside that catch can reach this hook.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable t, int runCount, int maxRunCount) {
        return null;
    }
}
