/*
 * Holds fixed pieces of profile UI as composable lambdas stored in properties of one object, so
 * screens can hand ready-made content to lazy list items, lazy grid items, Row-based slots and
 * icon slots. Each property is created once, when the object is first used, and every caller then
 * reuses it; none takes parameters or keeps state. The receiver type of each lambda decides where
 * it can be passed: LazyItemScope for list items, LazyGridItemScope for grid items, RowScope for
 * content placed inside a caller's Row, and a plain lambda for icon or label slots. Colours are
 * read from MaterialTheme each time a lambda runs, so they follow the current theme.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitato.android.R
import com.mitato.android.ui.theme.lahzehFontFamily

/**
 * Every property is a val, so each caller gets the same lambda reference on every recomposition.
 * Several properties produce identical output yet stay separate instances chosen by name: five
 * only call ProfileBlockLoading with no arguments, and seven only call ProfileMoreLoading.
 */
internal object ProfileHubSingletons {
    /**
     * Delegates to ProfileHeaderSkeleton with no arguments; it is separate from
     * headerSkeletonContent below, which builds its placeholder shapes inline.
     */
    val homeHeaderSkeletonItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileHeaderSkeleton(

        )


    }


    val homeCollectionLoadingItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileBlockLoading(

        )


    }


    val homeListsLoadingMoreItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    val homeListsLoadingItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileBlockLoading(

        )


    }


    /**
     * Title and body are hard-coded Persian strings passed straight to ProfileEmptyBlock rather
     * than read from string resources; the other empty-state items follow the same pattern.
     */
    val homeCommentsEmptyItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileEmptyBlock(
            title = "دیدگاهی ثبت نکردی",
            body = "دیدگاه‌هایی که در هکس دانلود می‌نویسی در پروفایل خودت قابل دسترسی‌اند.",

        )


    }


    val homeCommentsLoadingMoreItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    /**
     * Sized at 20dp and tinted onSurface. Because contentDescription is set, screen readers
     * announce it, unlike the icons further down that pass null.
     */
    val notificationsIcon: @Composable () -> Unit  =  {
        Icon(
            painter = painterResource(R.drawable.ic_bell_lucide),

            contentDescription = "اعلان‌ها",

            modifier = Modifier.size(20.dp),

            tint = MaterialTheme.colorScheme.onSurface,

        )


    }


    val accountSettingsIcon: @Composable () -> Unit  =  {
        Icon(
            painter = painterResource(R.drawable.ic_account_menu),

            contentDescription = "تنظیمات حساب",

            modifier = Modifier.size(20.dp),

            tint = MaterialTheme.colorScheme.onSurface,

        )


    }


    /**
     * Uses the same drawable as createListIcon, but at 11dp instead of 15dp and tinted onPrimary.
     * The Box with centre alignment keeps the icon in the middle when the caller's container is
     * larger than the icon.
     */
    val changeAvatarBadgeIcon: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_account_add),

                contentDescription = "تغییر آواتار",

                modifier = Modifier.size(11.dp),

                tint = MaterialTheme.colorScheme.onPrimary,

            )
        }


    }


    val createListIcon: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_account_add),

                contentDescription = "ساخت لیست",

                modifier = Modifier.size(15.dp),

                tint = MaterialTheme.colorScheme.onSurface,

            )
        }


    }


    val homeCommentsLoadingItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileBlockLoading(

        )


    }


    val loadingMoreItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    /**
     * Builds a static header placeholder out of plain coloured shapes: a row with a 72dp circle
     * and two short bars, then three full-width blocks. The whole column is padded 13dp and its
     * children are spaced 11dp apart. Transparency varies per shape (0.7, 0.78, 0.45, 0.62) so the
     * blocks show different shades of the same theme colours.
     */
    val headerSkeletonContent: @Composable () -> Unit  =  {
        Column(
            modifier = Modifier
                .fillMaxWidth()

                .padding(13.dp),

            verticalArrangement = Arrangement.spacedBy(11.dp),

        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,

                horizontalArrangement = Arrangement.spacedBy(12.dp),

            ) {
                Box(
                    modifier = Modifier
                        .size(72.dp)

                        .background(
                            MaterialTheme.colorScheme.surfaceVariant,

                            CircleShape
                        ),
                )
                // weight(1f) is available because the Row's content lambda has a RowScope
                // receiver. The column takes the width left after the 72dp circle and the 12dp
                // gap, and the fractional bars measure against that width. For example, a 300dp
                // row leaves 216dp, so the first bar is about 118.8dp wide and the second about
                // 73.4dp.
                Column(
                    modifier = Modifier.weight(1f),

                    verticalArrangement = Arrangement.spacedBy(8.dp),

                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.55f)

                            .height(12.dp)

                            .background(
                                MaterialTheme.colorScheme.surfaceVariant,

                                RoundedCornerShape(5.dp)
                            ),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.34f)

                            .height(8.dp)

                            .background(
                                MaterialTheme.colorScheme.surfaceVariant.copy(
                                    alpha = 0.7f
                                ),

                                RoundedCornerShape(4.dp)
                            ),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.82f)

                    .height(9.dp)

                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(
                            alpha = 0.78f
                        ),

                        RoundedCornerShape(4.dp)
                    ),
            )
            // This block alone uses colorScheme.background rather than surfaceVariant, at 45%
            // alpha, so its visible shade depends on whatever is drawn behind it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()

                    .height(46.dp)

                    .background(
                        MaterialTheme.colorScheme.background.copy(
                            alpha = 0.45f
                        ),

                        RoundedCornerShape(14.dp)
                    ),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()

                    .height(33.dp)

                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(
                            alpha = 0.62f
                        ),

                        RoundedCornerShape(10.dp)
                    ),
            )
        }


    }


    val previewPrivateItem: @Composable LazyItemScope.() -> Unit  =  {
        InstagramPrivatePreviewState(

        )


    }


    val previewNoSectionsItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileEmptyBlock(
            title = "فعالیت عمومی خاموش است",
            body = "فعلاً بخشی برای نمایش در پروفایل عمومی انتخاب نشده است.",

        )


    }


    val listDetailLoadingItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileBlockLoading(

        )


    }


    val previewNoListsItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileEmptyBlock(
            title = "لیست عمومی وجود ندارد",
            body = "لیست‌هایی که عمومی باشند در این بخش نمایش داده می‌شوند.",

        )


    }


    val previewListsLoadingMoreItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    val previewListsLoadingItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileBlockLoading(

        )


    }


    val previewNoCommentsItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileEmptyBlock(
            title = "دیدگاهی برای نمایش نیست",
            body = "دیدگاه‌های عمومی حساب در این بخش نمایش داده می‌شوند.",

        )


    }


    val previewCommentsLoadingMoreItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    /**
     * A null contentDescription makes screen readers skip this icon, so any meaning has to come
     * from the text placed next to it; visibilityCheckIcon and logoutIcon do the same.
     */
    val privacyIcon: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_profile_privacy),

                contentDescription = null,

                modifier = Modifier.size(26.dp),

                tint = MaterialTheme.colorScheme.onSurface,

            )
        }


    }


    val visibilityCheckIcon: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_account_check),

                contentDescription = null,

                modifier = Modifier.size(16.dp),

                tint = MaterialTheme.colorScheme.primary,

            )
        }


    }


    /**
     * Unlike the other small icons wrapped in a Box, this chevron carries a contentDescription, so
     * it is announced on its own.
     */
    val settingsRowChevron: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_chevron_left),

                contentDescription = "ویرایش حساب",

                modifier = Modifier.size(11.dp),

                tint = MaterialTheme.colorScheme.onSurfaceVariant,

            )
        }


    }


    val logoutIcon: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_settings_logout),

                contentDescription = null,

                modifier = Modifier.size(15.dp),

                tint = MaterialTheme.colorScheme.error,

            )
        }


    }


    /**
     * A 47dp row with 13dp horizontal padding: a 28dp tinted square, a 9dp gap, then the label.
     * Material3 Surface propagates its minimum size to its content, so logoutIcon's Box is
     * stretched to 28dp and the 15dp icon sits centred with 6.5dp on each side. The square's fill
     * is the error colour at 10% alpha, while the icon and the text use the full error colour.
     */
    val logoutRow: @Composable () -> Unit  =  {
        Row(
            modifier = Modifier
                .fillMaxWidth()

                .height(47.dp)

                .padding(horizontal = 13.dp),

            verticalAlignment = Alignment.CenterVertically,

            horizontalArrangement = Arrangement.Start,

        ) {
            // logoutIcon is read when this row composes, not when the object is initialised, so
            // the order in which logoutIcon and logoutRow are declared does not matter.
            Surface(
                modifier = Modifier.size(28.dp),

                shape = RoundedCornerShape(9.dp),

                color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f),

                content = logoutIcon,

            )
            Spacer(modifier = Modifier.width(9.dp),
            )
            Text(
                text = "خروج از حساب",

                color = MaterialTheme.colorScheme.error,

                fontSize = 11.5.sp,

                fontWeight = FontWeight.Bold,

            )
        }


    }


    /**
     * Sets neither colour nor size, so it takes both from the LocalTextStyle and LocalContentColor
     * supplied by the enclosing component. The RowScope receiver only fixes which slot type it
     * fits; the body uses no RowScope member.
     */
    val tvDownloadLabel: @Composable RowScope.() -> Unit  =  {
        Text(
            text = "دانلود Android TV",

        )


    }


    val tvCodeFieldLabel: @Composable () -> Unit  =  {
        Text(
            text = "کد ۶ رقمی تلویزیون",

        )


    }


    /**
     * Emits three siblings that the caller's Row lays out side by side, following the current
     * layout direction. The Icon has no tint, so it takes LocalContentColor and matches the text
     * colour the enclosing component provides.
     */
    val tvScanLabel: @Composable RowScope.() -> Unit  =  {
        Icon(
            painter = painterResource(R.drawable.ic_settings_quick_connect),

            contentDescription = null,

            modifier = Modifier.size(16.dp),

        )
        Spacer(modifier = Modifier.width(7.dp),
        )
        Text(
            text = "اسکن QR روی تلویزیون",

            fontSize = 11.sp,

            fontWeight = FontWeight.Bold,

        )


    }


    /**
     * Only the font size and weight are set locally; colour is fixed to primary instead of being
     * inherited from the enclosing slot.
     */
    val editAvatarLabel: @Composable RowScope.() -> Unit  =  {
        Text(
            text = "ویرایش تصویر یا آواتار",

            color = MaterialTheme.colorScheme.primary,

            fontSize = 10.5.sp,

            fontWeight = FontWeight.Bold,

        )


    }


    /**
     * TextAlign.Right is absolute, so the title stays at the right edge even under a left-to-right
     * layout direction; TextAlign.End would flip with the direction. fillMaxWidth gives the
     * alignment the full item width to work in.
     */
    val profileTitleItem: @Composable LazyItemScope.() -> Unit  =  {
        Text(
            text = "پروفایل",

            modifier = Modifier
                .fillMaxWidth()

                .padding(top = 2.dp),

            color = MaterialTheme.colorScheme.onSurface,

            fontSize = 11.sp,

            fontWeight = FontWeight.Black,

            textAlign = TextAlign.Right,

        )


    }


    /**
     * Same style as profileTitleItem except for 6dp of top padding instead of 2dp.
     */
    val personalInfoTitleItem: @Composable LazyItemScope.() -> Unit  =  {
        Text(
            text = "اطلاعات شخصی",

            modifier = Modifier
                .fillMaxWidth()

                .padding(top = 6.dp),

            color = MaterialTheme.colorScheme.onSurface,

            fontSize = 11.sp,

            fontWeight = FontWeight.Black,

            textAlign = TextAlign.Right,

        )


    }


    val avatarChosenCheckIcon: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Icon(
                painter = painterResource(R.drawable.ic_account_check),

                contentDescription = "انتخاب‌شده",

                modifier = Modifier.size(12.dp),

                tint = MaterialTheme.colorScheme.onPrimary,

            )
        }


    }


    /**
     * privacyInfoItem and alwaysPrivateInfoItem pass the same drawable to ProfileInfoCard and
     * differ only in their fixed title and body text.
     */
    val privacyInfoItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileInfoCard(
            iconRes = R.drawable.ic_settings_privacy,
            title = "پروفایل عمومی یا خصوصی",
            body = "مشخص کن کدام بخش‌های فعالیتت در پروفایل قابل نمایش باشند. اطلاعات تماشا و دانلودهای شخصی همیشه خصوصی می‌مانند.",

        )


    }


    val alwaysPrivateInfoItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileInfoCard(
            iconRes = R.drawable.ic_settings_privacy,
            title = "همیشه خصوصی",
            body = "ادامه تماشا، تاریخچه پخش و دانلودهای دستگاه هرگز در پروفایل عمومی نمایش داده نمی‌شوند.",

        )


    }


    val commentsLoadingMoreItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    /**
     * The only property with a LazyGridItemScope receiver, so it is the only one that can be used
     * as lazy grid item content. The LazyItemScope properties fit lazy list items only; the types
     * do not convert between the two.
     */
    val listsLoadingMoreItem: @Composable LazyGridItemScope.() -> Unit  =  {
        ProfileMoreLoading(

        )


    }


    /**
     * Centring the text in a Box keeps it in the middle when the slot that hosts this label is
     * given a larger size than the text needs.
     */
    val deleteListLabel: @Composable () -> Unit  =  {
        Box(
            contentAlignment = Alignment.Center,

        ) {
            Text(
                text = "حذف لیست",

                color = MaterialTheme.colorScheme.error,

                fontSize = 9.2.sp,

                fontWeight = FontWeight.Bold,

            )
        }


    }


    /**
     * Sets only the font size; colour and the rest of the style come from whatever the hosting
     * text field provides.
     */
    val listSearchPlaceholder: @Composable () -> Unit  =  {
        Text(
            text = "نام فیلم یا سریال را بنویس…",

            fontSize = 9.5.sp,

        )


    }


    /**
     * With no tint, the icon takes LocalContentColor from the hosting component; its
     * contentDescription is what screen readers announce for it.
     */
    val clearSearchIcon: @Composable () -> Unit  =  {
        Icon(
            painter = painterResource(R.drawable.ic_close),

            contentDescription = "پاک کردن جستجو",

            modifier = Modifier.size(15.dp),

        )


    }


    /**
     * Forms a section header from a divider, a 42dp band with centred text, and a second divider.
     * Both dividers use onSurface at 7% alpha, and the 10dp top padding separates the header from
     * the items above it.
     */
    val listTitlesHeaderItem: @Composable LazyItemScope.() -> Unit  =  {
        Column(
            modifier = Modifier
                .fillMaxWidth()

                .padding(top = 10.dp),

        ) {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),

            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()

                    .height(42.dp),

                contentAlignment = Alignment.Center,

            ) {
                Text(
                    text = "عنوان‌های این لیست",

                    color = MaterialTheme.colorScheme.onSurfaceVariant,

                    fontSize = 9.sp,

                    fontWeight = FontWeight.Bold,

                )
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),

            )
        }


    }


    val emptyListItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileEmptyBlock(
            title = "این لیست خالی است",
            body = "با جستجو در بالا، فیلم یا سریال به لیست اضافه کن.",

        )


    }


    /**
     * The only entry that sets fontFamily; every other Text in this object inherits its font
     * family from the surrounding text style.
     */
    val cancelEditLabel: @Composable RowScope.() -> Unit  =  {
        Text(
            text = "انصراف",

            fontSize = 10.sp,

            fontWeight = FontWeight.Bold,

            fontFamily = lahzehFontFamily,

        )


    }


    val dataInfoItem: @Composable LazyItemScope.() -> Unit  =  {
        ProfileInfoCard(
            iconRes = R.drawable.ic_account_privacy_tip,
            title = "داده‌های تماشا",
            body = "این بخش فقط داده‌های همگام‌شده حساب را مدیریت می‌کند. پاک‌کردن آن فایل‌های دانلودشده را حذف نمی‌کند.",

        )


    }


    /**
     * Without fillMaxWidth the text is only as wide as its content, so TextAlign.Right affects
     * wrapped lines within that width. Where a single short line sits horizontally is decided by
     * the hosting list's alignment. The 16sp line height gives extra spacing to the 9.5sp text.
     */
    val dataNoteItem: @Composable LazyItemScope.() -> Unit  =  {
        Text(
            text = "ذخیره‌شده‌ها، پسندیده‌ها و لیست‌های شخصی با این عملیات حذف نمی‌شوند.",

            color = MaterialTheme.colorScheme.onSurfaceVariant,

            fontSize = 9.5.sp,

            textAlign = TextAlign.Right,

            lineHeight = 16.sp,

        )


    }


    /**
     * Only the 9sp size is set; weight and colour come from the slot it is placed in.
     */
    val overviewRetryLabel: @Composable RowScope.() -> Unit  =  {
        Text(
            text = "تلاش دوباره",

            fontSize = 9.sp,

        )


    }


}
