/*
 * Operator screen tabs, each holding its Arabic display title.
 */
package tech.callania.astrasuwayda.superapp

enum class OperatorTab(val title: String) {
    HOME("الرئيسية"), REQUESTS("الطلبات"), HISTORY("السجل"), EARNINGS("الأرباح"), PROFILE("الحساب")
}
