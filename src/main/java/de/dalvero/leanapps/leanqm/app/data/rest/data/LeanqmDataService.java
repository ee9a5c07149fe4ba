/*
 * Declares the Retrofit calls to the data back end, with paths resolved against the DATA_URL base
 * chosen in RestServiceFactory. GET methods fetch lists that Gson parses into the domain and DTO
 * classes. POST methods send a control or an alert as JSON, and one DELETE removes an inbox
 * notification. Responses typed as ResponseBody are returned raw and unparsed. Each method only
 * returns a Call, so nothing is sent until the caller executes or enqueues it.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data;

import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmAffiliate;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmAlert;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlCheckboxes;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlDecision;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlRadio;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlpoint;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmDataLogger;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmIdentity;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmTask;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmHistoryTask;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmInboxNotificationDto;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmStandardMessageDto;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LeanqmDataService {
    @GET("identities") Call<List<LeanQmIdentity>> identities();

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null affiliateId or date
     * string sends no filter for it. Primitive booleans and longs are always sent.
     */
    @GET("tasks") Call<List<LeanQmTask>> tasks(@Query("dueDateAfter") String dueDateAfter,
                                               @Query("dueDateBefore") String dueDateBefore,
                                               @Query("filterAffiliateId") Long affiliateId);

    @GET("historyTask") Call<List<LeanQmHistoryTask>> historyTask(@Query("fromDate") long fromDate,
                                                                  @Query("affiliateId") Long affiliateId,
                                                                  @Query("controlpoint") String controlpoint,
                                                                  @Query("filterOnlyIsWithDataLogger") boolean filterOnlyIsWithDataLogger);

    /**
     * Same path as historyTask but without the controlpoint parameter, so that filter is never
     * sent.
     */
    @GET("historyTask") Call<List<LeanQmHistoryTask>> controlMeasuringDoneWithDataLogger(@Query("fromDate") long fromDate,
                                                                                         @Query("affiliateId") Long affiliateId,
                                                                                         @Query("filterOnlyIsWithDataLogger") boolean filterOnlyIsWithDataLogger);

    /**
     * Four methods share the controls path with the same parameters. The element type Gson parses
     * into is fixed by which method is called, not by the filterType value sent, so the caller
     * must keep the two in agreement.
     */
    @GET("controls") Call<List<LeanQmControlMeasuring>> controlMeasuringsPartiallyDone(@Query("filterAffiliateId") Long affiliateId,
                                                                                        @Query("filterPartiallyDone") boolean filterPartiallyDone,
                                                                                        @Query("filterType") String filterType);


    @GET("controls") Call<List<LeanQmControlDecision>> controlDecisionsPartiallyDone(@Query("filterAffiliateId") Long affiliateId,
                                                                                      @Query("filterPartiallyDone") boolean filterPartiallyDone,
                                                                                      @Query("filterType") String filterType);


    @GET("controls") Call<List<LeanQmControlRadio>> controlSelectionRadiosPartiallyDone(@Query("filterAffiliateId") Long affiliateId,
                                                                                         @Query("filterPartiallyDone") boolean filterPartiallyDone,
                                                                                         @Query("filterType") String filterType);

    @GET("controls") Call<List<LeanQmControlCheckboxes>> controlSelectionCheckboxessPartiallyDone(@Query("filterAffiliateId") Long affiliateId,
                                                                                                  @Query("filterPartiallyDone") boolean filterPartiallyDone,
                                                                                                  @Query("filterType") String filterType);

    @GET("affiliates") Call<List<LeanQmAffiliate>> affiliates(@Query("inUse") boolean inUse);

    @GET("controlpoints") Call<List<LeanQmControlpoint>> controlpoints(@Query("inUse") boolean inUse);

    @GET("dataLogger") Call<List<LeanQmDataLogger>> dataLoggers(@Query("active") boolean active, @Query("archived") boolean archived);

    @GET("standardmessage") Call<List<LeanQmStandardMessageDto>> standardMessages(@Query("archived") boolean archived);

    @GET("inboxNotification") Call<List<LeanQmInboxNotificationDto>> getInboxNotifications(@Query("affiliateId") Long affiliateId);
    /**
     * Retrofit rejects a null id for the path with an IllegalArgumentException.
     */
    @DELETE("inboxNotification/{id}") Call<ResponseBody> deleteInboxNotification(@Path("id") Long id);

    /**
     * The four overloads are chosen at compile time by the argument's static type, so a value
     * typed only as LeanQmControl or LeanQmControlSelection matches none of them. Gson serializes
     * the declared subclass together with its inherited LeanQmControl fields.
     */
    @POST("controls") Call<ResponseBody> controls(@Body LeanQmControlMeasuring controlMeasuring);
    @POST("controls") Call<ResponseBody> controls(@Body LeanQmControlDecision controlDecision);
    @POST("controls") Call<ResponseBody> controls(@Body LeanQmControlRadio controlSelect);
    @POST("controls") Call<ResponseBody> controls(@Body LeanQmControlCheckboxes controlSelectMulti);

    @POST("alerts") Call<ResponseBody> alerts(@Body LeanQmAlert alert);

    @GET Call<ResponseBody> downloadFileFrom(@Url String url);
}
