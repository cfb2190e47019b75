package com.ixnolor.android.data.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixnolor.android.data.model.api.domain.DomainInfo;
import com.ixnolor.android.data.model.api.domain.DomainResponse;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.ItemEntity;
import com.ixnolor.android.data.model.db.PrerequisiteGroup;
import com.ixnolor.android.data.model.db.Question;
import com.ixnolor.android.util.json.NullableRealmListDeserializer;
import com.ixnolor.android.util.json.RealmListDeserializer;
import com.ixnolor.android.util.json.RealmListTypeAdapter;
import com.ixnolor.android.util.json.ScormDataDeserializer;

import io.realm.RealmList;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.functions.Func0;

/**
 * The REST client: the API, its OkHttp client and the base URL. The base URL is the session's
 * domain (or the selected branch's URL), read on each call, so a new domain takes effect at once.
 */
public class CourseStore {

    private final Func0<String> domain;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<RealmList<ItemEntity>>() {}.getType(), new RealmListDeserializer())
            .registerTypeAdapter(new TypeToken<RealmList<PrerequisiteGroup>>() {}.getType(), new NullableRealmListDeserializer())
            .registerTypeAdapter(new TypeToken<RealmList<Question>>() {}.getType(), new RealmListTypeAdapter())
            .registerTypeAdapter(Account.class, new ScormDataDeserializer())
            .create();

    private LmsApi api;
    private String apiBaseUrl;
    private String branchUrl = "";
    private DomainInfo domainInfo;
    private DomainResponse loadedDomain;
    private String sessionId;

    // domain gives the session's domain, e.g. SessionManager::resolveDomain.
    public CourseStore(Func0<String> domain) {
        this.domain = domain;
    }

    public LmsApi getApi() {
        String baseUrl = getBaseUrl();
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(LmsApi.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    // A domain without a scheme is reached over https; the URL always ends with "/".
    public String getBaseUrl() {
        String url = branchUrl.isEmpty() ? domain.call() : branchUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public DomainInfo getDomainInfo() {
        return domainInfo;
    }

    public void setDomainInfo(DomainInfo domainInfo) {
        this.domainInfo = domainInfo;
    }

    // The domain loaded last for the sign-in screens; it is also the domain info.
    public DomainResponse getDomain() {
        return loadedDomain;
    }

    public void setDomain(DomainResponse domain) {
        loadedDomain = domain;
        setDomainInfo(domain);
    }

    // The web sign-in's session id, read from the login page's cookie.
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    // An empty URL goes back to the session's own domain.
    public Observable<Result> switchBranch(String url) {
        branchUrl = url;
        return Observable.just(new Result(getBaseUrl()));
    }

    public static class Result {

        private final String baseUrl;

        public Result(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }
    }
}
