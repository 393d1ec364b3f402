package com.zalbeza.tv

// 运行检查报告的文本导出
internal suspend fun ServerService.exportText(): String = Checks.export(this)
