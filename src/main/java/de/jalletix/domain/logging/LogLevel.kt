package de.jalletix.domain.logging

/** Severity of a log line. */
enum class LogLevel { DEBUG, INFO, WARN, ERROR }
