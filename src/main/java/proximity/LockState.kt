/*
 * Names the three lock states the proximity service tracks, UNKNOWN included.
 */
package proximity

enum class LockState { UNKNOWN, LOCKED, UNLOCKED }
