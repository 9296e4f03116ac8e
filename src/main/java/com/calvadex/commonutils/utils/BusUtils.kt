package com.calvadex.commonutils.utils

import org.greenrobot.eventbus.EventBus

object BusUtils {

    fun register(subscriber: Any) {
        // EventBus throws if a subscriber registers twice, so repeated calls are ignored.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }

    fun post(obj: Any) {
        // 判断是否有订阅了这个消息的接收者存在
        if (EventBus.getDefault().hasSubscriberForEvent(obj.javaClass)) {
            EventBus.getDefault().post(obj)
        }
    }

    /**
     * Posts the given event to the event bus and holds on to the event (because it is sticky).
     */
    fun postSticky(obj: Any) {
        // The last sticky event of each class stays until removed.
        EventBus.getDefault().postSticky(obj)
    }

    /**
     * Removes the given sticky event if it is held.
     */
    fun removeStickyEvent(obj: Any) {
        EventBus.getDefault().removeStickyEvent(obj)
    }

    /**
     * Remove all sticky events.
     */
    fun removeAllStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents()
    }
}
