package co.evrivik.logging

/**
 * Order is severity: Logger prints only levels >= logLevel.
 */
enum class LogLevel {
    Debug,      // for debugging output
    Internal,   // for internal info, such as logging which internal module it's in
    Info,       // for info that should be logged for the user
    Warning,    // for info regarding a dubious situation
    Error       // for info regarding an unexpected error
}
