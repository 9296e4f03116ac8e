/*
 * Describes one menu entry that can contain further entries. Every field starts empty or zero, so
 * the bare constructor gives a usable object.
 */
package com.calvadex.commonutils.network.bean

import java.util.ArrayList

class FunctionMenuBean {
    var id:String = ""
    var functionName:String = ""
    var functionKey:String = ""
    var parentId:String = ""
    var type:String = ""
    var icon:String = ""
    var createTime:String = ""
    var infoAddr:String = ""
    var index:String = ""
    var defValue:String = ""
    var remark:String = ""
    /**
     * Child entries of the same type; empty by default, never null.
     */
    var children:ArrayList<FunctionMenuBean> = arrayListOf()
    var parentName:String = ""
    var readOnly:Int = 0
    var orderNum:Int = 0
    constructor()
}
