/*
 * Tracks a transfer counted in packs. It derives a percent done, a speed in packs × packSize per
 * second sampled over windows longer than 100 ms, and the elapsed time since startTime.
 */
package com.soltavex.support.ble.task

class Progress{
    var totalPack = 0
    var finishPack = 0
    var packSize = 20
    val percent:Int
        get() = if(totalPack == 0) 0 else finishPack * 100 / totalPack
    private var lastSpeed:Long = 0
        get() = field
    val speed:Long
        get() = lastSpeed
    var speedCounter = 0L
    /**
     * 传入已传包
     */
    fun sampleSpeed(value:Int){
        // value is added to the counter.
        speedCounter += value.toLong()
        // If 10 packs are counted over a 200 ms window with packSize 20, then 10 × 20 × 1000 / 200
        // = 1000 per second. The first call after reset measures from speedStart 0, so it mainly
        // opens a new window.
        if(System.currentTimeMillis()-speedStart>100){
            val timeInterval = System.currentTimeMillis()-speedStart
            lastSpeed = if(timeInterval == 0L) 0L else (speedCounter.toDouble() * packSize * 1000 / timeInterval).toLong()
            speedCounter = 0
            speedStart = System.currentTimeMillis()
        }
    }
    var speedStart = 0L

    fun reset() {
         totalPack = 0
        finishPack = 0
        speedCounter = 0L
        speedStart = 0L
        startTime = 0L
        lastSpeed = 0L
    }
//    开始时间
    var startTime = 0L
     /**
      * Measures from epoch time until startTime is set.
      */
     val timeUsed:Long
        get() = System.currentTimeMillis()-startTime

    override fun toString(): String {
        return "Progress(totalPack=$totalPack, finishPack=$finishPack)"
    }


}
