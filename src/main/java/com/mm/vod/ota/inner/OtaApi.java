package com.mm.vod.ota.inner;

import com.mm.vod.ota.model.OtaResponse;
import com.mm.vod.ota.model.UpdateInfo;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Ota server api. The params go as a JSON body, as some of them may be null.
 */
public interface OtaApi {

    @POST("ota/update")
    Observable<OtaResponse<UpdateInfo>> update(@Body Map<String, Object> params);
}
