// Stand-in for AndroidEventBus: delivers a posted event to the registered objects' @Subscriber methods of its tag.
package org.simple.eventbus

class EventBus {
    companion object {
        private val default = EventBus()

        fun getDefault() = default
    }

    private val subscribers = ArrayList<Any>()

    fun register(subscriber: Any) {
        subscribers.add(subscriber)
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    fun post(event: Any, tag: String) {
        for (subscriber in subscribers.toList()) {
            for (method in subscriber.javaClass.methods) {
                val types = method.parameterTypes
                if (method.getAnnotation(Subscriber::class.java)?.tag == tag && types.size == 1 && types[0].isInstance(event)) {
                    method.invoke(subscriber, event)
                }
            }
        }
    }
}

/**
 * Has only a required tag; AndroidEventBus's annotation also takes a thread mode.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscriber(val tag: String)
