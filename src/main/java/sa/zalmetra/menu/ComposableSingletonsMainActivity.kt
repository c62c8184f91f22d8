/*
 * Holds reusable composable lambdas as top-level values, so each is created once and passed into
 * composable slots. The app entry is layered: themedLocalizedContent wraps MenuDesignTheme around
 * localizedMenuAppContent, which sets the layout direction from AppLanguage.english and then runs
 * menuAppContent, which calls MenuApp. The remaining values are labels built from an Arabic source
 * string passed through tr, plus one cart icon. AppLanguage.english is shared state read each time
 * these lambdas compose.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

/**
 * Innermost layer, with no theme or direction of its own, so it relies on the wrappers below to
 * supply both.
 */
internal val menuAppContent: @Composable () -> Unit = {
    MenuApp()
}

// Left-to-right only when English is selected, right-to-left otherwise.
internal val localizedMenuAppContent: @Composable () -> Unit = {
    CompositionLocalProvider(
        LocalLayoutDirection provides if (AppLanguage.english) LayoutDirection.Ltr else LayoutDirection.Rtl,
        menuAppContent,
    )
}

/**
 * MenuDesignTheme sits outside the direction provider, so the whole MenuApp tree receives both the theme
 * and the chosen layout direction.
 */
internal val themedLocalizedContent: @Composable () -> Unit = {
    MenuDesignTheme {
        localizedMenuAppContent()
    }
}

/**
 * The RowScope receiver matches Row-based content slots, such as Material3 button content, so the
 * label can be passed in directly.
 */
internal val connectionSettingsText: @Composable RowScope.() -> Unit = {
    Text(tr("إعدادات الاتصال"))
}

/**
 * The BoxScope receiver matches box-content slots, and the null content description leaves the
 * icon without a spoken label.
 */
internal val cartIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Outlined.ShoppingCart, null, Modifier.size(22.dp))
}

internal val showCashierCartText: @Composable RowScope.() -> Unit = {
    Text(tr("عرض سلة الكاشير"))
}

internal val closeText: @Composable RowScope.() -> Unit = {
    Text(tr("إغلاق"))
}

internal val doneText: @Composable RowScope.() -> Unit = {
    Text(tr("تم"))
}

internal val clearSearchText: @Composable RowScope.() -> Unit = {
    Text(tr("مسح البحث"))
}

/**
 * Uses no receiver scope, so it fits slots that take a plain composable.
 */
internal val menuListText: @Composable () -> Unit = {
    Text(tr("قائمة المنيو"))
}

internal val searchItemText: @Composable () -> Unit = {
    Text(tr("بحث عن صنف"))
}

internal val orderNotesText: @Composable RowScope.() -> Unit = {
    Text(tr("ملاحظات الطلب"))
}

internal val updateText: @Composable RowScope.() -> Unit = {
    Text(tr("تحديث"))
}

/**
 * Skips tr and picks one of two fixed labels straight from AppLanguage.english.
 */
internal val languageToggleText: @Composable RowScope.() -> Unit = {
    Text(if (AppLanguage.english) "عربي" else "EN")
}

/**
 * Shares its source text with showCashierCartText but is a separate value.
 */
internal val showCashierCartButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("عرض سلة الكاشير"))
}

internal val connectionSettingsButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("إعدادات الاتصال"))
}

internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("إغلاق"))
}

internal val preparingOrdersText: @Composable () -> Unit = {
    Text(tr("طلبات التحضير"))
}

internal val deliveredText: @Composable RowScope.() -> Unit = {
    Text(tr("تم التسليم"))
}

internal val readyText: @Composable RowScope.() -> Unit = {
    Text(tr("جاهز"))
}

internal val followOrderText: @Composable RowScope.() -> Unit = {
    Text(tr("متابعة طلبي"))
}

internal val newCustomerText: @Composable RowScope.() -> Unit = {
    Text(tr("عميل جديد"))
}

internal val stillBrowsingText: @Composable () -> Unit = {
    Text(tr("هل ما زلت تتصفح؟"))
}

internal val scanCashierCodeText: @Composable RowScope.() -> Unit = {
    Text(tr("مسح رمز الكاشير"))
}

internal val otherOptionsText: @Composable RowScope.() -> Unit = {
    Text(tr("خيارات أخرى"))
}

internal val cashierIpText: @Composable () -> Unit = {
    Text(tr("عنوان IP للكاشير"))
}

internal val linkCodeText: @Composable () -> Unit = {
    Text(tr("رمز الربط • 10 أرقام"))
}
