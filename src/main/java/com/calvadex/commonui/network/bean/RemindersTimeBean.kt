package com.calvadex.commonui.network.bean

//提醒天切换
class RemindersTimeBean(var title: String, var isCheck: Boolean) {

}
