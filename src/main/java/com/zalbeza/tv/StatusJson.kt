package com.zalbeza.tv

import org.json.JSONObject

// 运行检查报告（JSON）
internal suspend fun ServerService.statusJson(): JSONObject = Checks.json(this)
