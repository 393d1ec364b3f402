package com.zalbeza.tv

import android.content.Context
import org.json.JSONObject

object Checks {
    enum class State { OK, WARN, OFF }
    class Feature(val id: String, val name: String, val state: State, val note: String)

    fun features(ctx: Context): List<Feature> = TODO()
    fun json(service: ServerService): JSONObject = TODO()
    fun export(service: ServerService): String = TODO()
}
