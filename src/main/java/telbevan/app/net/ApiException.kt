package telbevan.app.net

/** The API answered, and the answer was a refusal. */
sealed class ApiException(message: String) : Exception(message) {
    /** A non-2xx answer; [status] is its HTTP status. */
    class Rejected(val status: Int) : ApiException("the API answered $status")
}
