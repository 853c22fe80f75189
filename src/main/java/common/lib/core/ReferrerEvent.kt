/*
 * Carries an install referrer string as an event payload.
 */
package common.lib.core

class ReferrerEvent(val referrer: String)
