package ru.talrilin.messenger

internal fun authSafeIntentData(scheme: String?, host: String?, raw: String?): String =
  if (scheme.equals("talrilin", ignoreCase = true) && host.equals("auth", ignoreCase = true))
    "talrilin://auth/<redacted>"
  else raw ?: "<none>"
