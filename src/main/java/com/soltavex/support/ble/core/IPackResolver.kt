package com.soltavex.support.ble.core

/**
 * @description 包解析策略
 */
interface IPackResolver {

    /**
     * [queue] 返回解析完成的包←解析完成后需要移除[queue]的数据
     * @see ReceivedBufferQueue 发现的数据组成一个帧后，从队列中移除
     */
    @Throws(InterruptedException::class)
    fun resolver(queue: ReceivedBufferQueue): IPack

    //接收队列
    interface ReceivedBufferQueue {

        /**
         * 插入元素到队首
         * */
        fun addFirst(b: Byte)

        /**
         * 入队
         * */
        fun put(b: Byte)

        /**
         * 出队
         * */
        @Throws(InterruptedException::class)
        fun take(): Byte

        /**
         * 获取队内元素数量
         * */
        fun size(): Int

        /**
         * 根据索引获取队内元素
         * @param index : 索引
         * */
        fun elementAt(index: Int): Byte

        /**
         * 清空队列
         * */
        fun clear()
    }
}
