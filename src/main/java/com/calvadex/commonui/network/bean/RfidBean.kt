/*
 * Mutable pair of a name and a card ID; both are required, non-null strings.
 */
package com.calvadex.commonui.network.bean

class RfidBean (var name:String,var  cardId:String) {
}
