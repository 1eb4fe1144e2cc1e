/*
 * Holds fixed pieces of Compose UI, icons paired with right-to-left Persian labels, as composable
 * lambdas stored in one object so screens can pass them straight into slot parameters. Each value
 * is created once, when the object is first used, and draws nothing until a composition calls it.
 * The receiver type sets where a value can go: RowScope values fit row-shaped content slots,
 * ColumnScope values fit column-shaped ones, and plain lambdas fit any slot. None of them takes
 * parameters or reads state, so text, sizes and colors are fixed here and vary only with the theme
 * constants and MaterialTheme values they read.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Lock as OutlinedLock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NeutralGrey
import com.example.ui.theme.NeutralWhite
import com.example.ui.theme.TextGold

/**
 * Callers read each member through this singleton, so every read returns the same lambda instance,
 * not a new one per call.
 */
internal object MainScreenContent {
    /**
     * Has no color of its own, so the Icon tint and Text color both come from the surrounding
     * LocalContentColor, which the hosting slot provides. The null contentDescription leaves the
     * icon out of accessibility, and the text carries the meaning.
     */
    internal val lockRenewButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingBag,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "تمدید اشتراک در سایت NovaShop",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the renew content above, this sets NeutralGrey explicitly, so it ignores the host's
     * content color and looks quieter beside the main action.
     */
    internal val lockLogoutButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "خروج و ورود با حساب یا لایسنس دیگر",
            color = NeutralGrey,
            fontSize = 12.sp
        )
    }

    /**
     * MaterialTheme.colorScheme.error is read when the lambda runs, so the tint follows whichever
     * MaterialTheme encloses the caller.
     */
    internal val lockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = "قفل اشتراک",
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * fillMaxWidth makes the text span its parent, so TextAlign.Center centers every wrapped line
     * across the full width rather than within the text's own measured width.
     */
    internal val lockTitle: @Composable () -> Unit = {
        Text(
            text = "مدت اشتراک این نرم‌افزار به پایان رسیده است",
            modifier = Modifier.fillMaxWidth(),
            color = GoldAccent,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The 10.dp by 5.dp padding sits inside whatever chip or surface shape the caller draws around
     * this row.
     */
    internal val renewChipContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Text and icon share GoldAccent so the chip reads as one link. The 4.dp gap between
            // them comes from spacedBy on the row, so no Spacer is needed.
            Text(
                text = "تمدید",
                color = GoldAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // A 12.dp icon beside 11.sp text keeps the glyph about the height of the label, and
            // the null description leaves the word alone as the accessible name.
            Icon(
                imageVector = Icons.Default.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = GoldAccent
            )
        }
    }

    /**
     * Same layout as lockRenewButtonContent but one step smaller, a 16.dp icon and 12.sp text,
     * with its own label.
     */
    internal val licenceRenewButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingBag,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "ورود به NovaShop جهت تمدید",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Only the color is set, so font size and weight come from the host's LocalTextStyle.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن",
            color = NeutralGrey
        )
    }

    /**
     * The 8.dp spacedBy gap separates icon and title, and both use GoldAccent so the header reads
     * as one unit.
     */
    internal val licenceTitle: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = null,
                tint = GoldAccent
            )
            Text(
                text = "مشخصات لایسنس Nova",
                color = GoldAccent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Needs a ColumnScope receiver, yet lays its content out as a single Row of icon, gap and text
     * column.
     */
    internal val smsPermissionCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The tint is a literal ARGB Color, not one of the theme constants, so theme changes
            // leave it as it is.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "مجوز",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFFFB300)
            )
            // 24.dp icon plus 12.dp gap means the text column starts 36.dp in from the row's start
            // edge, after the 12.dp row padding.
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the icon and spacer, so long
            // text wraps inside the card instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // TextAlign.Right is absolute, so lines stay right-aligned even when the layout
                // direction is left-to-right. In a right-to-left layout Alignment.Start also lands
                // on the right edge.
                Text(
                    text = "دسترسی پیامک صادر نشده است",
                    color = NeutralWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right
                )
                // The explicit 16.sp lineHeight on 11.sp text sets a fixed spacing between wrapped
                // lines instead of the theme default.
                Text(
                    text = "برای ارسال و ثبت خودکار فیدبک‌ها روی این کادر کلیک کنید تا دسترسی‌ها فعال شوند.",
                    color = NeutralGrey,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Right,
                    lineHeight = 16.sp
                )
            }
        }
    }

    /**
     * Color.Red is hard-coded, unlike lockIcon, which takes its color from the theme.
     */
    internal val clearHistoryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "پاکسازی تاریخچه",
            tint = Color.Red
        )
    }

    /**
     * Mirrors smsPermissionCardContent's structure: padded row, 24.dp icon, 12.dp gap and a
     * weighted text column. Only the icon, colors and text differ.
     */
    internal val securityCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Icons.Outlined.OutlinedLock resolves through the import alias to the outlined Lock
            // icon, keeping it apart from the filled Lock used by lockIcon.
            Icon(
                imageVector = Icons.Outlined.OutlinedLock,
                contentDescription = "امنیّت",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF4CAF50)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title color is a literal ARGB value, not from the theme file.
                Text(
                    text = "امنیت کامل اطلاعات تضمین شده است",
                    color = Color(0xFF81C784),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right
                )
                // At 10.sp with 15.sp lineHeight, this longer text wraps over several lines within
                // the weighted column.
                Text(
                    text = "تمامی پیامک‌ها مستقیماً بر روی دستگاه تحلیل و آرشیو محلی می‌شوند و کلید اختصاصی Nova شما کاملاً به صوت محلی رمزنگاری می‌گردد.",
                    color = NeutralGrey,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Right,
                    lineHeight = 15.sp
                )
            }
        }
    }

    /**
     * fillMaxWidth together with SpaceBetween pushes the inner icon-and-text row to the start edge
     * and the arrow icon to the end edge.
     */
    internal val premiumCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Groups the badge and both texts so SpaceBetween treats them as one item.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Premium icon container
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            Brush.verticalGradient(listOf(GoldAccent, GoldPrimary)),
                            RoundedCornerShape(10.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is 24.dp inside a 40.dp box, which leaves 8.dp of gradient on each
                    // side. It is tinted DarkBackground so it contrasts with the gold fill.
                    Icon(
                        imageVector = Icons.Default.Stars,
                        contentDescription = "اشتراک ویژه",
                        modifier = Modifier.size(24.dp),
                        tint = DarkBackground
                    )
                }
                // The 40.dp badge plus this 12.dp gap puts the text 52.dp from the start of the
                // inner row.
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // TextGold is used here where other titles use GoldAccent, so this heading
                    // takes its own theme color.
                    Text(
                        text = "خرید اشتراک ویژه هوش مصنوعی",
                        color = TextGold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Has no weight or maxLines, so a long line here widens the inner row and
                    // leaves less room before the arrow.
                    Text(
                        text = "ارتباط مستقیم با پشتیبانی در تلگرام (examplehelp@)",
                        color = NeutralGrey,
                        fontSize = 10.sp
                    )
                }
            }
            // Has no clickable modifier, so any tap handling comes from the container that hosts
            // this content.
            Icon(
                imageVector = Icons.Default.ArrowBackIos,
                contentDescription = "ثبت خرید",
                modifier = Modifier.size(14.dp),
                tint = GoldPrimary
            )
        }
    }

    /**
     * Plain Text with only a color, in the shape a text field's label slot takes.
     */
    internal val customInstructionLabel: @Composable () -> Unit = {
        Text(
            text = "دستورالعمل‌های شخصی‌سازی ویژه (دلخواه)",
            color = NeutralGrey
        )
    }

    /**
     * Alpha 0.4f dims NeutralGrey below the labels' full-opacity grey, so the hint looks different
     * from a typed value.
     */
    internal val customInstructionPlaceholder: @Composable () -> Unit = {
        Text(
            text = "مثال: مودبانه پاسخ بده و نام شرکت را قرار بده",
            color = NeutralGrey.copy(alpha = 0.4f)
        )
    }

    /**
     * Same styling as the other field labels, so the labels look alike across the form.
     */
    internal val signatureLabel: @Composable () -> Unit = {
        Text(
            text = "امضای پیامک پاسخگویی",
            color = NeutralGrey
        )
    }

    /**
     * Label only. The URL itself is held and checked by whatever field uses this label.
     */
    internal val apiUrlLabel: @Composable () -> Unit = {
        Text(
            text = "آدرس سرور هوش مصنوعی Nova",
            color = NeutralGrey
        )
    }

    /**
     * Like apiUrlLabel, it styles text alone and has no masking or input handling.
     */
    internal val apiKeyLabel: @Composable () -> Unit = {
        Text(
            text = "کلید اختصاصی هوش مصنوعی Nova",
            color = NeutralGrey
        )
    }

    /**
     * The third renew variant, sized like licenceRenewButtonContent at 16.dp and 12.sp, with
     * different wording.
     */
    internal val loginRenewButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingBag,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "خرید یا تمدید اشتراک در NovaShop",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the renew contents, the icon has a contentDescription and no size, so it uses Icon's
     * default size, and its 8.dp spacer is wider than their 6.dp.
     */
    internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Logout,
            contentDescription = "خروج"
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "خروج از حساب کاربری",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
