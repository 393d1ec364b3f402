package com.zalbeza.tv

import android.content.Context
import io.ktor.utils.io.ByteReadChannel
import java.io.File
import org.json.JSONObject

object Pushes {
    class View {
        fun json(): JSONObject = TODO()
    }

    suspend fun receive(id: String, token: String, body: ByteReadChannel): Msg = TODO()
    fun install(id: String): Msg = TODO()
    fun open(id: String): Msg = TODO()
    fun installLocal(file: File, name: String, note: String): Unit = TODO()
    fun views(ctx: Context): List<View> = TODO()
}
