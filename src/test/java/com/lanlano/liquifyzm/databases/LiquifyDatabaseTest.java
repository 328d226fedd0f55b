/*
 * Runs round trips through LiquifyDatabase for the stock, orders and user tables. The stock tests
 * check the four sort flags, the type filter, replacing a row by id and deleting by type. The
 * order tests check newest-first listing, totals rebuilt from the stored items, discount and
 * charges, and later updates that keep fields the new state leaves unset. The location test checks
 * saved delivery locations kept with the user, next to a home entry built from the user's own
 * address. The helper builders fix the prices, dates and quantities that the assertions work from.
 */
package com.lanlano.liquifyzm.databases;

import com.google.android.gms.maps.model.LatLng;
import com.lanlano.liquifyzm.AppTest;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.models.DeliveryLocation;
import com.lanlano.liquifyzm.models.DiscountCode;
import com.lanlano.liquifyzm.models.Item;
import com.lanlano.liquifyzm.models.Order;
import com.lanlano.liquifyzm.models.OrderCharge;
import com.lanlano.liquifyzm.models.Rider;
import com.lanlano.liquifyzm.models.StockItem;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.utils.Liquify;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local tables the stock, orders and saved-locations screens read back from.
 */
public class LiquifyDatabaseTest extends AppTest {

    private LiquifyDatabase db;

    @Before
    public void open() {
        db = new LiquifyDatabase(context());
    }

    @Test
    public void stockComesBackInTheOrderPickedInTheSortMenu() throws Exception {
        db.addStockItem(stock(1, "Gin", "Tanqueray", 30));
        db.addStockItem(stock(2, "Gin", "Beefeater", 45.5));
        db.addStockItem(stock(3, "Gin", "Gordon's", 12));
        // The Vodka item must not show up in any Gin query, which checks the type filter.
        db.addStockItem(stock(4, "Vodka", "Absolut", 1));

        // ActivityViewStock passes the index of the checked menu entry as the sort flag
        String[] menu = context().getResources().getStringArray(R.array.settingsSortByArray);
        // Each label is paired with the flag index, so reordering settingsSortByArray breaks these
        // pairs.
        assertEquals("Name (A - Z)", menu[0]);
        // Sorted A to Z by name: Beefeater (2), Gordon's (3), Tanqueray (1).
        assertEquals(Arrays.asList(2, 3, 1), ids(db.getStockItems("Gin", 0)));
        assertEquals("Name (Z - A)", menu[1]);
        assertEquals(Arrays.asList(1, 3, 2), ids(db.getStockItems("Gin", 1)));
        assertEquals("Price (Low - High)", menu[2]);
        // Sorted by price: 12 (3), 30 (1), 45.5 (2).
        assertEquals(Arrays.asList(3, 1, 2), ids(db.getStockItems("Gin", 2)));
        assertEquals("Price (High - Low)", menu[3]);
        assertEquals(Arrays.asList(2, 1, 3), ids(db.getStockItems("Gin", 3)));
    }

    @Test
    public void stockRefreshSkipsUnchangedItemsAndReplacesChangedOnes() throws Exception {
        StockItem gin = stock(1, "Gin", "Tanqueray", 30);
        db.addStockItem(gin);
        db.addStockItem(stock(4, "Vodka", "Absolut", 20));

        // An item read back equals the downloaded one, so checkForUpdates leaves it alone
        ArrayList<StockItem> cached = db.getStockItems("Gin", 0);
        // contains uses StockItem.equals, so every field set in stock() has to survive the round
        // trip, including the image id and the date added.
        assertTrue(cached.contains(gin));

        // A price cut (the old price kept as p_price) and a sell-out replace the row in place
        StockItem cut = stock(1, "Gin", "Tanqueray", 25.5);
        cut.setPPrice(30);
        cut.setQuantity(0);
        // The new price, p_price and quantity 0 make this item unequal to the cached one, which is
        // how a changed item is detected.
        assertFalse(cached.contains(cut));
        assertTrue(db.doesStockItemExist(1));
        assertTrue(db.updateStockItem(cut));
        // Only the cut item comes back, so the update replaced row 1 instead of adding a second
        // row. A quantity of 0 still lists.
        assertEquals(Arrays.asList(cut), db.getStockItems("Gin", 0));
        assertFalse(db.doesStockItemExist(9));

        // Pull to refresh empties only the category on screen
        assertTrue(db.deleteStockItems("Gin"));
        assertEquals(0, db.getStockItems("Gin", 0).size());
        // The Vodka row outlives the Gin delete, so the delete is limited to one type.
        assertEquals(1, db.getStockItems("Vodka", 0).size());
    }

    @Test
    public void ordersComeBackNewestFirstWithTheirTotals() throws Exception {
        db.addUser(user(7, "12 Cairo Road", "-15.41,28.28"));
        db.addOrder(order(1, "2024-01-05 09:00:00"));
        Order discounted = order(2, "2024-01-20 18:30:00");
        DiscountCode code = new DiscountCode();
        code.setCode("WELCOME10");
        code.setDiscountType(DiscountCode.DISCOUNT_PERCENTAGE);
        code.setValue(10);
        discounted.setDiscountCode(code);
        OrderCharge charge = new OrderCharge();
        charge.setName("Withdraw Charge");
        charge.setAmount(2.5);
        discounted.setExtraCharges(new ArrayList<>(Arrays.asList(charge)));
        db.addOrder(discounted);
        // Order 3 is added last but has the oldest date, so the expected list shows sorting by
        // order date, not by insertion.
        db.addOrder(order(3, "2023-12-31 23:59:59"));

        ArrayList<Order> orders = db.getOrders();
        List<Integer> ids = new ArrayList<>();
        for (Order o : orders) ids.add(o.getId());
        assertEquals(Arrays.asList(2, 1, 3), ids);

        // items, discount and charges come back as objects, so the totals are those of the order placed
        Order back = orders.get(0);
        // order() sets no user id, so the expected 7 can only come from the user row added first.
        assertEquals(7, back.getUserId());
        // Subtotal is 20 × 2 for Gin plus 7.5 × 2 for Tonic, which is 55.
        assertEquals(55.0, back.getOrderSubtotal(), 0.001);
        // WELCOME10 is a 10% discount: 10% of 55 is 5.5.
        assertEquals(5.5, back.getOrderDiscount(), 0.001);
        // 55 - 5.5 + 25 delivery fee + 2.5 withdraw charge = 77.
        assertEquals(55.0 - 5.5 + 25 + 2.5, back.getOrderGrandTotal(), 0.001);
        // Index 1 is Tonic, so the stored items keep their list order.
        assertEquals("Tonic", back.getItems().get(1).getName());
        assertNull(back.getRider());
        // orders.get(1) is order 1, which was stored without a discount code.
        assertNull(orders.get(1).getDiscountCode());
    }

    @Test
    public void aLaterStateOfAnOrderReplacesItsRow() throws Exception {
        db.addUser(user(7, "12 Cairo Road", "-15.41,28.28"));
        db.addOrder(order(1, "2024-01-05 09:00:00"));
        assertTrue(db.doesOrderExist(1));
        assertFalse(db.doesOrderExist(2));

        Order enroute = order(1, "2024-01-05 09:00:00");
        enroute.setOrderStatus("ENROUTE");
        Rider rider = new Rider();
        rider.setId(2);
        rider.setFirstName("Chanda");
        enroute.setRider(rider);
        enroute.setDeliveryStartLocation("-15.40,28.30");
        enroute.setDeliveryStartDate(Liquify.DATE_FORMAT.parse("2024-01-05 09:20:00"));
        // The update is keyed by order id 1. The rider, start location and start date set here
        // must outlast the next update.
        assertTrue(db.updateOrder(enroute));

        // a later reply without the optional keys keeps what was stored
        Order delivered = order(1, "2024-01-05 09:00:00");
        delivered.setOrderStatus("DELIVERED");
        delivered.setDeliveryCompleteDate(Liquify.DATE_FORMAT.parse("2024-01-05 09:45:00"));
        assertTrue(db.updateOrder(delivered));

        Order back = db.getOrder(1);
        assertEquals("DELIVERED", back.getOrderStatus());
        // The DELIVERED state set no rider, so the rider from the ENROUTE update is expected to
        // remain.
        assertEquals(2, back.getRider().getId());
        assertEquals("Chanda", back.getRider().getFirstName());
        assertEquals("-15.40,28.30", back.getDeliveryStartLocation());
        assertEquals(Liquify.DATE_FORMAT.parse("2024-01-05 09:45:00"), back.getDeliveryCompleteDate());
        // Both updates replaced the one row, so the count stays at 1.
        assertEquals(1, db.getOrders().size());

        assertTrue(db.deleteOrder(1));
        assertEquals(0, db.getOrders().size());
    }

    @Test
    public void savedLocationsSurviveTheRoundTripBesideTheHomeEntry() {
        User me = user(7, "12 Cairo Road", "-15.41,28.28");
        // "-" is expected to read back as no saved locations, the same as an empty string.
        me.setSavedLocations("-");
        db.addUser(me);
        assertEquals(0, db.getDeliveryLocations(7).size());

        DeliveryLocation office = new DeliveryLocation(43, 2, "Office", "Manda Hill", new LatLng(-15.39, 28.3));
        DeliveryLocation mum = new DeliveryLocation(5, 3, "Mum's", "Kabulonga", new LatLng(-15.42, 28.35));
        assertTrue(db.updateDeliveryLocations(7, new ArrayList<>(Arrays.asList(office, mum))));

        ArrayList<DeliveryLocation> back = db.getDeliveryLocations(7);
        assertEquals(2, back.size());
        assertLocation(office, back.get(0));
        assertLocation(mum, back.get(1));
        // The list encoding is each location's own encoding joined by "++", in list order.
        assertEquals(LiquifyDatabase.encodeDeliveryLocation(office) + "++" + LiquifyDatabase.encodeDeliveryLocation(mum),
                LiquifyDatabase.encodeDeliveryLocations(back));

        // id 0 is the home entry, built from the user's own address, not from the saved list
        assertLocation(new DeliveryLocation(0, 1, "Home", "12 Cairo Road", new LatLng(-15.41, 28.28)), db.getDeliveryLocation(7, 0));
        // The lookup goes by location id (43), not by position in the list.
        assertLocation(office, db.getDeliveryLocation(7, 43));
        assertNull(db.getDeliveryLocation(7, 99));
        assertTrue(db.doesDeliveryLocationIdExist(7, 5));
        assertFalse(db.doesDeliveryLocationIdExist(7, 6));
        // " office " matches the stored "Office", so the name check ignores case and surrounding
        // spaces.
        assertTrue(db.doesDeliveryLocationNameExist(7, " office "));
        assertFalse(db.doesDeliveryLocationNameExist(7, "Gym"));

        // a user without a home address has no home entry; emptying the list leaves none saved
        me.setDeliveryAddress("-");
        assertTrue(db.updateUser(me));
        assertNull(db.getDeliveryLocation(7, 0));
        assertTrue(db.updateDeliveryLocations(7, new ArrayList<>()));
        assertEquals(0, db.getDeliveryLocations(7).size());
    }

    /**
     * Compares each field the DeliveryLocation constructor takes, one by one.
     */
    private static void assertLocation(DeliveryLocation expected, DeliveryLocation actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getLocationName(), actual.getLocationName());
        assertEquals(expected.getLocationCoordinates(), actual.getLocationCoordinates());
    }

    /**
     * Keeps the ids in the order the query returned them, so the sort assertions can compare
     * lists.
     */
    private static List<Integer> ids(List<StockItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (StockItem item : items) ids.add(item.getId());
        return ids;
    }

    /**
     * Builds the date as "2024-03-0" + id, which gives a valid date only for ids 1 to 9. Every
     * item gets quantity 5 and image id "100" + id.
     */
    private static StockItem stock(int id, String type, String name, double price) throws Exception {
        StockItem item = new StockItem();
        item.setId(id);
        item.setType(type);
        item.setName(name);
        item.setPrice(price);
        item.setQuantity(5);
        item.setImageId("100" + id);
        item.setDateAdded(Liquify.DATE_FORMAT.parse("2024-03-0" + id + " 10:00:00"));
        return item;
    }

    /**
     * The saved locations start empty, and the address and coordinates become the home entry.
     */
    private static User user(int id, String address, String coords) {
        User user = new User();
        user.setId(id);
        user.setFirstName("Test");
        user.setLastName("User");
        user.setMobileNumber("0971000007");
        user.setDeliveryAddress(address);
        user.setDeliveryAddressCoords(coords);
        user.setSavedLocations("");
        user.setAccountActivated(true);
        return user;
    }

    /**
     * Two lines, Gin 20 × 2 and Tonic 7.5 × 2, give a subtotal of 55 and a delivery fee of 25. No
     * user, rider or discount is set.
     */
    private static Order order(int id, String date) throws Exception {
        Order order = new Order();
        order.setId(id);
        order.setOrderNumber("LQ" + id);
        order.setItems(new ArrayList<>(Arrays.asList(item(1, "Gin", 20, 2), item(15, "Tonic", 7.5, 2))));
        order.setDeliveryAddress("12 Cairo Road");
        order.setDeliveryAddressCoords("-15.41,28.28");
        order.setDeliveryFee(25);
        order.setDeliveryNote("");
        order.setPaymentMethod("Cash");
        order.setOrderStatus("PLACED");
        order.setOrderDate(Liquify.DATE_FORMAT.parse(date));
        return order;
    }

    private static Item item(int id, String name, double price, int quantity) {
        Item item = new Item();
        item.setId(id);
        item.setName(name);
        item.setPrice(price);
        item.setQuantityOrdered(quantity);
        return item;
    }
}
