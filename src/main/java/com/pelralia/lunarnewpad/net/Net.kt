package com.pelralia.lunarnewpad.net

import com.pelralia.lunarnewpad.BuildConfig
import com.pelralia.lunarnewpad.bean.DtuResultUpParam
import com.pelralia.lunarnewpad.bean.DtuResultVo
import com.pelralia.lunarnewpad.bean.LoginVo
import com.pelralia.lunarnewpad.bean.MajorMinorPo
import com.pelralia.lunarnewpad.bean.TaskVo
import com.orhanobut.hawk.Hawk
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Every answer of the server: code 0 is a yes with its data, any other code a no with its message. */
class Resp<T>(val code: Int, val msg: String?, val data: T?) {
    @Suppress("UNCHECKED_CAST")
    fun result(): T {
        if (code != 0) throw ServerException(code, msg)
        return data as T
    }
}

class ServerException(val code: Int, message: String?) : Exception(message)

interface Api {
    @POST("login")
    suspend fun login(@Body body: Map<String, String>): Resp<LoginVo>

    @POST("user/password")
    suspend fun changePwd(@Body body: Map<String, String>): Resp<Any?>

    @GET("task/list")
    suspend fun getTasks(): Resp<List<TaskVo>>

    @POST("dtu/report")
    suspend fun reportDtuResult(@Body param: DtuResultUpParam): Resp<DtuResultVo>

    @GET("dtu/majorMinor")
    suspend fun getMajorMinor(@Query("taskId") taskId: String?): Resp<MajorMinorPo>

    @POST("dtu/majorMinor/submit")
    suspend fun submitMajorMinor(@Body body: Map<String, String?>): Resp<Any?>
}

object Net {
    const val KEY_TOKEN = "token"

    /** The server: the system property "server.url" where it is set (a server on this machine), else BuildConfig.URL. */
    fun baseUrl(): String = (System.getProperty("server.url") ?: BuildConfig.URL).let { if (it.endsWith("/")) it else "$it/" }

    private var api: Pair<String, Api>? = null

    /** The server's client, with the login's token in each call. */
    fun api(): Api {
        val url = baseUrl()
        api?.let { if (it.first == url) return it.second }
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = Hawk.get<String>(KEY_TOKEN)
            chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("token", token).build())
        }.build()
        return Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create()).build()
            .create(Api::class.java).also { api = url to it }
    }
}
