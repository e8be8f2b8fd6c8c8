/*
 * Four distinct cases, TAKEN, INVALID, OFFLINE and FAILED, name a username problem.
 */
package telbevan.app

enum class UsernameProblem {
  TAKEN,
  INVALID,
  OFFLINE,
  FAILED,
}
