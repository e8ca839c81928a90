/*
 * Pushes product, cart, order and post pages directly and checks the cart totals, the discount,
 * the order history and post interactions held in Store. Cart sums trace as follows: gel plus tyre
 * is 237, minus 30 makes 207. Two tyres are 336, minus 30 makes 306. One tyre at 168 gets no
 * discount, so the threshold lies between 168 and 237. The post test also checks the route it
 * links to and the shop notice.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: pages reached only by push, product to cart to order, and a post's detail. */
public class ShopPagesTest extends AppHarness {

    @Test
    public void productToCartToOrder() {
        MainActivity a = launchMain();
        a.push(new ProductDetailPage(a, Data.productByName("能量胶 6 支装")));
        idle();
        // Add to cart only toasts, while buy now adds the tyre and opens the cart.
        click(a, "加入购物车");
        assertEquals("已加入购物车", toast());
        a.push(new ProductDetailPage(a, Data.productByName("公路车外胎 700x25C")));
        idle();
        assertTrue(shows(a, "¥ 168"));
        click(a, "立即购买");
        assertTrue(shows(a, "购物车") && shows(a, "¥237") && shows(a, "新人满减") && shows(a, "¥207"));

        click(a, "删除");   // the first line, 能量胶
        assertTrue(!shows(a, "能量胶 6 支装") && !shows(a, "新人满减"));
        click(a, "+");
        assertTrue(shows(a, "× 2") && shows(a, "¥336") && shows(a, "新人满减") && shows(a, "-¥30") && shows(a, "¥306"));
        click(a, "−");
        // Back at one tyre, 168, the discount line disappears.
        assertTrue(shows(a, "× 1") && shows(a, "¥168") && !shows(a, "新人满减"));
        click(a, "+");

        // The address is trimmed when the order is saved and is refilled on the next cart. The
        // order count becomes 1 and the cart is emptied.
        edit(root(a), "请输入收货人 / 电话 / 地址").setText("  张三 13800138000 上海市浦东新区  ");
        click(a, "提交订单（本地）");
        assertTrue(shows(a, "我的徽章") && shows(a, "1 笔 ›"));
        assertEquals(0, Store.get(a).cartCount());
        click(a, "我的订单");
        assertTrue(shows(a, "公路车外胎 700x25C ×2") && shows(a, "收货：张三 13800138000 上海市浦东新区") && shows(a, "实付 ¥306"));

        Store.get(a).cartAdd("链条 11 速");
        a.push(new CartPage(a));
        idle();
        assertEquals("张三 13800138000 上海市浦东新区", edit(root(a), "请输入收货人 / 电话 / 地址").getText().toString());
        // Decrementing a line from 1 removes it, leaving the empty cart hint.
        click(a, "−");
        assertTrue(shows(a, "购物车是空的\n去逛逛商城吧"));
    }

    @Test
    public void postDetailLikesCollectsFollowsAndLinksItsRoute() {
        MainActivity a = launchMain();
        Data.Post p = Data.posts().get(0);
        a.push(new PostDetailPage(a, p));
        idle();
        assertTrue(shows(a, p.title) && shows(a, "赞 " + p.likes));
        // Like toggles the count up by one and back, favourite toggles between two toasts, and
        // follow is recorded in Store.
        click(a, "赞 " + p.likes);
        assertTrue(shows(a, "赞 " + (p.likes + 1)) && Store.get(a).isLiked(p.key));
        click(a, "赞 " + (p.likes + 1));
        assertTrue(shows(a, "赞 " + p.likes));
        click(a, "收藏");
        assertEquals("已收藏", toast());
        click(a, "收藏");
        assertEquals("已取消收藏", toast());
        click(a, "+ 关注");
        assertTrue(shows(a, "已关注") && Store.get(a).isFollowed(p.author));

        Data.Route loop = null;
        // The linked route is the first loop route in the post's city, in Data order.
        for (Data.Route r : Data.routes()) if (loop == null && r.city.equals(p.city) && r.isLoop) loop = r;
        assertTrue(shows(a, "路线 · " + loop.name));
        click(a, "查看 ›");
        assertTrue(shows(a, "路线详情") && shows(a, loop.roadbook));
        a.onBackPressed();
        // The shop link only toasts and shows the notice.
        click(a, "去商城 ›");
        assertEquals("已跳转到商城", toast());
        assertTrue(shows(a, "本平台暂不支持自营商城功能，第三方跳转平台即将上线，敬请期待"));
    }
}
