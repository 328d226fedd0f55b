/*
 * Part of the replacement of the app's backend server (for the tests and the start; the real
 * server can't be had here). The 48 routes ApiService declares under api/v3/, worked out on the
 * in-memory state of BackendServer. Every reply is a JSON object with "success" and "message", or
 * with "error", "status_code" and "message", except the routes whose callers read a bare array.
 * BackendServer calls answer() while holding its own lock.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class ApiRoutes
{
    private static final long CODE_LIFETIME = 3 * 60 * 1000;
    private static final long PASSWORD_CHANGE_WINDOW = 15 * 60 * 1000;
    private static final int PAGE_SIZE = 12;
    private static final int RECOMMENDATIONS = 8;
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final BackendServer server;

    /**
     * A request the server turns down: answered as an error reply.
     */
    private static class Refusal extends RuntimeException
    {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    ApiRoutes(BackendServer server) {
        this.server = server;
    }

    JsonElement answer(Request r) {
        try {
            return route(r);
        } catch (Refusal e) {
            return error(e.status, e.getMessage());
        } catch (NumberFormatException e) {
            return error(400, "Bad request: " + e.getMessage());
        }
    }

    private JsonElement route(Request r) {
        // store
        if (r.is("GET", "store/app_version/android")) return ok(server.appVersion);
        if (r.is("GET", "store/check_open")) return checkOpen();
        if (r.is("GET", "store/delivery_fee")) return deliveryFee();
        if (r.is("GET", "store/base_location_coords")) return ok(server.baseLocationCoords);
        if (r.is("GET", "store/carousel_images")) return carouselImages();

        // users
        if (r.is("POST", "user/login")) return signIn(r);
        if (r.is("POST", "user/register")) return register(r);
        if (r.is("GET", "user/id/{}")) return withUser(ok("User details"), user(r.intSegment(2)));
        if (r.is("POST", "user/id/{}")) return updateUserDetails(r);
        if (r.is("DELETE", "user/id/{}")) return deleteAccount(r.intSegment(2));
        if (r.is("GET", "user/id/{}/referral_code")) return referralCode(r.intSegment(2));
        if (r.is("POST", "user/id/{}/check/password")) return checkPassword(r);
        if (r.is("POST", "user/id/{}/upload/profile_image")) return uploadProfileImage(r);
        if (r.is("POST", "user/id/{}/update/delivery_address")) return updateDeliveryAddress(r);
        if (r.is("POST", "user/id/{}/update/saved_locations")) return updateSavedLocations(r);
        if (r.is("PUT", "user/id/{}/update/mobile_number")) return updateMobileNumber(r);
        if (r.is("PUT", "user/id/{}/change/password")) return changePassword(r);
        if (r.is("GET", "user/id/{}/send/activation_code")) return sendActivationCode(r.intSegment(2));
        if (r.is("GET", "users/check/mobile_number/{}")) return checkMobileNumber(r.segment(3));
        if (r.is("GET", "users/send/sms_verification_code/{}/{}")) return sendSmsCode(r.segment(3), r.segment(4));
        if (r.is("GET", "user/mobile_number/{}/verify/sms_verification_code/{}")) return verifySmsCode(r.segment(2), r.segment(5));
        if (r.is("POST", "user/check/user_existence")) return checkUserExistence(r);
        if (r.is("POST", "user/send/password_reset_code")) return sendResetCode(r.field("email"));
        if (r.is("GET", "user/email/{}/verify/password_reset_code/{}")) return verifyResetCode(r.segment(2), r.segment(5));
        if (r.is("PUT", "user/email/{}/change/password")) return changePasswordByEmail(r.segment(2), r.field("new_password"));

        // stock
        if (r.is("GET", "stock/deals/all")) return deals();
        if (r.is("GET", "stock/recommendations/{}")) return recommendations(r.intSegment(2));
        if (r.is("GET", "stock/search/{}")) return search(r.segment(2));
        if (r.is("GET", "stock/{}")) return stockOfType(r.segment(1));

        // cart
        if (r.is("POST", "cart/item")) return addToCart(r);
        if (r.is("GET", "cart/items/{}")) return cartItems(r.intSegment(2));
        if (r.is("GET", "cart/items/{}/count")) return cartCount(r.intSegment(2));
        if (r.is("DELETE", "cart/item/{}")) return removeFromCart(r.intSegment(2));
        if (r.is("PUT", "cart/item/{}")) return updateCartQuantity(r);

        // discount codes
        if (r.is("POST", "discount_codes/check")) return checkDiscountCode(r);
        if (r.is("GET", "discount_codes/{}")) return discountCodes(r.intSegment(1));

        // orders
        if (r.is("POST", "orders")) return placeOrder(r);
        if (r.is("DELETE", "orders/{}")) return cancelOrder(r.intSegment(1));
        if (r.is("DELETE", "orders/{}/remove")) return removeOrder(r.intSegment(1));
        if (r.is("GET", "orders/{}/items")) return orderItems(order(r.intSegment(1)));
        if (r.is("GET", "orders/{}/email/receipt")) return emailReceipt(r.intSegment(1));
        if (r.is("GET", "orders/user/{}")) return ordersArray(server.ordersOf(r.intSegment(2)), Integer.MAX_VALUE);
        if (r.is("GET", "orders/user/{}/limited/{}")) return ordersArray(server.ordersOf(r.intSegment(2)), r.intSegment(4));
        if (r.is("GET", "orders/user/{}/{}")) return ordersPage(r.intSegment(2), r.intSegment(3));

        // payment, chat
        if (r.is("POST", "card_payment")) return openCardPayment(r);
        if (r.is("POST", "chat/send_message")) return sendChatMessage(r);

        return error(404, "No such endpoint: " + r.method + " " + String.join("/", r.segments));
    }

    // ---------------------------------------------------------------------------------------
    // store

    private JsonObject checkOpen() {
        JsonObject reply = ok(server.storeOpen ? "The store is open" : "The store is closed");
        reply.addProperty("is_open", server.storeOpen);
        reply.addProperty("opening_hours", server.openingHours);
        return reply;
    }

    private JsonObject deliveryFee() {
        JsonObject reply = ok("Delivery fee");
        reply.addProperty("min_delivery_fee", server.minDeliveryFee);
        reply.addProperty("min_delivery_fee_dist", server.minDeliveryFeeDist);
        return reply;
    }

    private JsonObject carouselImages() {
        JsonObject reply = ok("Carousel images");
        JsonArray images = new JsonArray();
        for (String name : server.carouselImages) {
            images.add(name);
        }
        reply.add("images", images);
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // users

    private JsonObject signIn(Request r) {
        String mobileNumber = required(r, "mobile_number");
        String password = r.field("password");
        BackendServer.User user = userByMobileNumber(mobileNumber);
        if (user == null) {
            throw new Refusal(404, "No account uses this mobile number");
        }
        if (password == null || !password.equals(user.password)) {
            throw new Refusal(401, "Incorrect password");
        }
        return withUser(ok("Signed in successfully"), user);
    }

    private JsonObject register(Request r) {
        String firstName = required(r, "first_name").trim();
        String lastName = required(r, "last_name").trim();
        String dob = required(r, "dob").trim();
        String mobileNumber = required(r, "mobile_number").trim();
        String email = required(r, "email").trim();
        String password = required(r, "password");

        if (userByMobileNumber(mobileNumber) != null) {
            throw new Refusal(409, "This mobile number is already registered");
        }
        if (userByEmail(email) != null) {
            throw new Refusal(409, "This email address is already in use");
        }

        BackendServer.User user = new BackendServer.User();
        user.id = server.nextUserId++;
        user.firstName = firstName;
        user.lastName = lastName;
        user.dob = dob;
        user.mobileNumber = mobileNumber;
        user.email = email;
        user.password = password;
        user.referralCode = newReferralCode();
        user.accountActivated = false;
        user.dateJoined = new Date();
        server.users.add(user);

        sendActivationEmail(user);
        return withUser(ok("Account created. Check your email to activate your account."), user);
    }

    private JsonObject updateUserDetails(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        String firstName = r.field("first_name");
        String lastName = r.field("last_name");
        String email = r.field("email");

        if (email != null) {
            email = email.trim();
            if (email.isEmpty()) {
                throw new Refusal(400, "Email address can't be empty");
            }
            BackendServer.User other = userByEmail(email);
            if (other != null && other.id != user.id) {
                throw new Refusal(409, "This email address is already in use");
            }
        }
        if (firstName != null) {
            if (firstName.trim().isEmpty()) {
                throw new Refusal(400, "First name can't be empty");
            }
            user.firstName = firstName.trim();
        }
        if (lastName != null) {
            if (lastName.trim().isEmpty()) {
                throw new Refusal(400, "Last name can't be empty");
            }
            user.lastName = lastName.trim();
        }
        if (email != null) {
            user.email = email;
        }
        Request.Upload file = r.files.get("file");
        if (file != null) {
            user.profilePicture = saveUpload(user.id, file);
        }
        return withUser(ok("Account details updated"), user);
    }

    private JsonObject uploadProfileImage(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        Request.Upload file = r.files.get("file");
        if (file == null) {
            throw new Refusal(400, "No image received");
        }
        user.profilePicture = saveUpload(user.id, file);
        return withUser(ok("Profile picture uploaded"), user);
    }

    private JsonObject deleteAccount(int userId) {
        BackendServer.User user = user(userId);
        server.users.remove(user);
        server.cart.removeIf(row -> row.userId == userId);
        server.orders.removeIf(order -> order.userId == userId);
        server.codes.removeIf(code -> code.target.equalsIgnoreCase(user.email) || code.target.equals(user.mobileNumber));
        File folder = server.userFile(userId, "x").getParentFile();
        BackendServer.deleteContents(folder);
        folder.delete();
        return ok("Your account has been deleted");
    }

    private JsonObject referralCode(int userId) {
        BackendServer.User user = user(userId);
        if (user.referralCode == null || user.referralCode.isEmpty()) {
            user.referralCode = newReferralCode();
        }
        return ok(user.referralCode);
    }

    private JsonObject checkPassword(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        String password = r.field("password");
        if (password == null || !password.equals(user.password)) {
            throw new Refusal(401, "Incorrect password");
        }
        return ok("Password is correct");
    }

    private JsonObject updateDeliveryAddress(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        String coords = required(r, "delivery_address_coords");
        String address = r.field("delivery_address");
        user.deliveryAddress = address == null ? "" : address;
        user.deliveryAddressCoords = coords;
        Request.Upload file = r.files.get("file");
        if (file != null) {
            saveUpload(user.id, file);
        }
        return withUser(ok("Delivery address updated"), user);
    }

    /**
     * action_code 1: the list is replaced; 2: replaced, with a map image; -1: replaced, and the
     * image named by "filename" is deleted.
     */
    private JsonObject updateSavedLocations(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        String actionCode = required(r, "action_code");
        String locations = r.field("locations");
        if (locations == null) {
            throw new Refusal(400, "locations is required");
        }

        if (actionCode.equals("2")) {
            Request.Upload file = r.files.get("file");
            if (file != null) {
                saveUpload(user.id, file);
            }
        } else if (actionCode.equals("-1")) {
            String fileName = r.field("filename");
            if (fileName != null && !fileName.isEmpty()) {
                server.userFile(user.id, new File(fileName).getName()).delete();
            }
        } else if (!actionCode.equals("1")) {
            throw new Refusal(400, "Unknown action_code " + actionCode);
        }

        user.savedLocations = locations.trim().isEmpty() ? "-" : locations;
        return withUser(ok("Saved locations updated"), user);
    }

    private JsonObject updateMobileNumber(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        String mobileNumber = required(r, "mobile_number").trim();
        BackendServer.User other = userByMobileNumber(mobileNumber);
        if (other != null && other.id != user.id) {
            throw new Refusal(409, "This mobile number is already registered");
        }
        user.mobileNumber = mobileNumber;
        return withUser(ok("Mobile number updated"), user);
    }

    private JsonObject changePassword(Request r) {
        BackendServer.User user = user(r.intSegment(2));
        user.password = newPassword(r.field("new_password"));
        return ok("Your password has been changed");
    }

    private JsonObject sendActivationCode(int userId) {
        BackendServer.User user = user(userId);
        if (user.accountActivated) {
            throw new Refusal(409, "Your account is already activated");
        }
        sendActivationEmail(user);
        return ok("Activation code sent to " + user.email);
    }

    private JsonObject checkMobileNumber(String mobileNumber) {
        boolean exists = userByMobileNumber(mobileNumber) != null;
        JsonObject reply = ok(exists ? "This mobile number is registered" : "This mobile number is not registered");
        reply.addProperty("exists", exists ? 1 : 0);
        return reply;
    }

    private JsonObject sendSmsCode(String mobileNumber, String isResend) {
        if (!mobileNumber.matches("260\\d{9}")) {
            throw new Refusal(400, "Invalid mobile number");
        }
        String code = newCode(BackendServer.Code.SMS, mobileNumber);
        server.sendMessage(mobileNumber, "Liquify", null, "Your Liquify verification code is " + code, code);
        return ok(isResend.equals("true") ? "Verification code resent" : "Verification code sent");
    }

    private JsonObject verifySmsCode(String mobileNumber, String code) {
        BackendServer.Code pending = checkCode(BackendServer.Code.SMS, mobileNumber, code);
        server.codes.remove(pending);
        return ok("Mobile number verified");
    }

    private JsonObject checkUserExistence(Request r) {
        String email = required(r, "email").trim();
        String mobileNumber = r.field("mobile_number");
        BackendServer.User user = userByEmail(email);
        if (user == null || (mobileNumber != null && !mobileNumber.equals(user.mobileNumber))) {
            throw new Refusal(404, "No account matches these details");
        }
        return ok("Account found");
    }

    private JsonObject sendResetCode(String email) {
        if (email == null || email.trim().isEmpty()) {
            throw new Refusal(400, "email is required");
        }
        BackendServer.User user = userByEmail(email.trim());
        if (user == null) {
            throw new Refusal(404, "No account uses this email address");
        }
        String code = newCode(BackendServer.Code.RESET, user.email);
        server.sendMessage(user.email, "no-reply@liquify.example", "Your Liquify password reset code",
                "Hi " + user.firstName + ",\n\nYour password reset code is " + code + ". It expires in 3 minutes.", code);
        return ok("Reset code sent to " + user.email);
    }

    private JsonObject verifyResetCode(String email, String code) {
        BackendServer.Code pending = checkCode(BackendServer.Code.RESET, email, code);
        pending.verified = true;
        pending.expiresAt = System.currentTimeMillis() + PASSWORD_CHANGE_WINDOW;
        return ok("Code verified");
    }

    private JsonObject changePasswordByEmail(String email, String newPassword) {
        BackendServer.User user = userByEmail(email);
        if (user == null) {
            throw new Refusal(404, "No account uses this email address");
        }
        BackendServer.Code verified = null;
        for (BackendServer.Code code : server.codes) {
            if (code.kind == BackendServer.Code.RESET && code.target.equalsIgnoreCase(email) && code.verified
                    && code.expiresAt >= System.currentTimeMillis()) {
                verified = code;
            }
        }
        if (verified == null) {
            throw new Refusal(403, "Verify the reset code sent to your email first");
        }
        user.password = newPassword(newPassword);
        server.codes.remove(verified);
        return ok("Your password has been changed");
    }

    // ---------------------------------------------------------------------------------------
    // stock

    private JsonArray stockOfType(String type) {
        JsonArray array = new JsonArray();
        for (BackendServer.StockItem item : server.stock) {
            if (item.type.equals(type)) {
                array.add(stockJson(item));
            }
        }
        return array;
    }

    private JsonArray deals() {
        JsonArray array = new JsonArray();
        for (BackendServer.StockItem item : server.stock) {
            if (item.pPrice > item.price) {
                array.add(stockJson(item));
            }
        }
        return array;
    }

    /**
     * In-stock items of the categories the user has ordered from that the user has not ordered
     * yet, newest first, then the newest other in-stock items.
     */
    private JsonArray recommendations(int userId) {
        Set<String> types = new HashSet<>();
        Set<Integer> ordered = new HashSet<>();
        for (BackendServer.Order order : server.ordersOf(userId)) {
            for (BackendServer.OrderItem item : order.items) {
                types.add(item.type);
                ordered.add(item.id);
            }
        }

        List<BackendServer.StockItem> newest = new ArrayList<>(server.stock);
        newest.sort(Comparator.comparing((BackendServer.StockItem item) -> item.dateAdded).reversed());

        List<BackendServer.StockItem> picks = new ArrayList<>();
        for (BackendServer.StockItem item : newest) {
            if (item.quantity > 0 && types.contains(item.type) && !ordered.contains(item.id)) {
                picks.add(item);
            }
        }
        for (BackendServer.StockItem item : newest) {
            if (item.quantity > 0 && !picks.contains(item) && !ordered.contains(item.id)) {
                picks.add(item);
            }
        }

        JsonArray array = new JsonArray();
        for (int i = 0; i < picks.size() && i < RECOMMENDATIONS; i++) {
            array.add(stockJson(picks.get(i)));
        }
        return array;
    }

    private JsonArray search(String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        JsonArray array = new JsonArray();
        for (BackendServer.StockItem item : server.stock) {
            if (item.name.toLowerCase(Locale.ROOT).contains(needle)) {
                array.add(stockJson(item));
            }
        }
        return array;
    }

    // ---------------------------------------------------------------------------------------
    // cart

    private JsonObject addToCart(Request r) {
        BackendServer.User user = user(Integer.parseInt(required(r, "user_id")));
        BackendServer.StockItem item = stockItem(Integer.parseInt(required(r, "item_id")));
        int quantity = Integer.parseInt(required(r, "quantity"));
        if (quantity < 1) {
            throw new Refusal(400, "Quantity must be at least 1");
        }
        if (item.quantity < 1) {
            throw new Refusal(409, item.name + " is out of stock");
        }

        BackendServer.CartRow row = null;
        for (BackendServer.CartRow existing : server.cart) {
            if (existing.userId == user.id && existing.itemId == item.id) {
                row = existing;
            }
        }
        int inCart = row == null ? 0 : row.quantity;
        if (inCart >= item.quantity) {
            throw new Refusal(409, "Your cart already has all " + item.quantity + " of " + item.name + " left");
        }

        int wanted = inCart + quantity;
        int newQuantity = Math.min(wanted, item.quantity);
        if (row == null) {
            row = new BackendServer.CartRow();
            row.id = server.nextCartRowId++;
            row.userId = user.id;
            row.itemId = item.id;
            server.cart.add(row);
        }
        row.quantity = newQuantity;

        if (newQuantity < wanted) {
            return ok("Only " + item.quantity + " of " + item.name + " left. Your cart now has " + newQuantity);
        }
        return ok("Added to cart");
    }

    private JsonArray cartItems(int userId) {
        JsonArray array = new JsonArray();
        for (BackendServer.CartRow row : server.cart) {
            BackendServer.StockItem item = server.findStock(row.itemId);
            if (row.userId == userId && item != null) {
                JsonObject json = new JsonObject();
                json.addProperty("id", row.id);
                json.addProperty("user_id", row.userId);
                json.addProperty("item_id", row.itemId);
                json.addProperty("image_id", item.imageId);
                json.addProperty("name", item.name);
                json.addProperty("price", item.price);
                json.addProperty("quantity", row.quantity);
                json.addProperty("total_quantity", item.quantity);
                array.add(json);
            }
        }
        return array;
    }

    private JsonObject cartCount(int userId) {
        int count = 0;
        for (BackendServer.CartRow row : server.cart) {
            if (row.userId == userId) {
                count += row.quantity;
            }
        }
        return ok(String.valueOf(count));
    }

    private JsonObject removeFromCart(int rowId) {
        BackendServer.CartRow row = cartRow(rowId);
        server.cart.remove(row);
        return ok("Item removed from cart");
    }

    private JsonObject updateCartQuantity(Request r) {
        BackendServer.CartRow row = cartRow(r.intSegment(2));
        int quantity = Integer.parseInt(required(r, "quantity"));
        BackendServer.StockItem item = stockItem(row.itemId);
        if (quantity < 1) {
            throw new Refusal(400, "Quantity must be at least 1");
        }
        if (quantity > item.quantity) {
            throw new Refusal(409, "Only " + item.quantity + " of " + item.name + " left");
        }
        row.quantity = quantity;
        return ok("Quantity updated");
    }

    // ---------------------------------------------------------------------------------------
    // discount codes

    private JsonObject checkDiscountCode(Request r) {
        BackendServer.User user = user(Integer.parseInt(required(r, "user_id")));
        BackendServer.DiscountCode code = validDiscountCode(user, r.field("code"));
        JsonObject reply = ok(code.name + " applied");
        reply.add("code_details", codeJson(code));
        return reply;
    }

    private JsonObject discountCodes(int userId) {
        long now = System.currentTimeMillis();
        JsonArray promos = new JsonArray();
        for (BackendServer.DiscountCode code : server.promoCodes) {
            if (code.expiry.getTime() > now && code.numAvailable != 0) {
                JsonObject json = codeJson(code);
                json.addProperty("num_available", code.numAvailable);
                json.addProperty("expiry_datetime", server.dateFormat.format(code.expiry));
                promos.add(json);
            }
        }
        JsonArray vouchers = new JsonArray();
        for (BackendServer.DiscountCode code : server.voucherCodes) {
            if (code.userId == userId && !code.used) {
                vouchers.add(codeJson(code));
            }
        }
        JsonObject reply = ok("Discount codes");
        reply.add("promo_codes", promos);
        reply.add("voucher_codes", vouchers);
        return reply;
    }

    /**
     * The code as it applies to this user: a promo code (not expired, uses left), a voucher
     * (VOU-, the user's own, unused) or another user's referral code (LQFY-, once per user).
     * Returns a copy; the caller spends it.
     */
    private BackendServer.DiscountCode validDiscountCode(BackendServer.User user, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new Refusal(400, "Enter a discount code");
        }
        String typed = text.trim();

        if (typed.toUpperCase(Locale.ROOT).startsWith("VOU-")) {
            BackendServer.DiscountCode voucher = null;
            for (BackendServer.DiscountCode code : server.voucherCodes) {
                if (code.code.equalsIgnoreCase(typed)) {
                    voucher = code;
                }
            }
            if (voucher == null) {
                throw new Refusal(404, "Invalid voucher code");
            }
            if (voucher.userId != user.id) {
                throw new Refusal(403, "This voucher belongs to another account");
            }
            if (voucher.used) {
                throw new Refusal(410, "This voucher has already been used");
            }
            return voucher.copy();
        }

        if (typed.toUpperCase(Locale.ROOT).startsWith("LQFY-")) {
            BackendServer.User referrer = null;
            for (BackendServer.User other : server.users) {
                if (typed.equalsIgnoreCase(other.referralCode)) {
                    referrer = other;
                }
            }
            if (referrer == null) {
                throw new Refusal(404, "Invalid referral code");
            }
            if (referrer.id == user.id) {
                throw new Refusal(403, "You can't use your own referral code");
            }
            if (user.referralUsed) {
                throw new Refusal(409, "You have already used a referral code");
            }
            BackendServer.DiscountCode referral = server.referralRule.copy();
            referral.code = referrer.referralCode;
            return referral;
        }

        BackendServer.DiscountCode promo = null;
        for (BackendServer.DiscountCode code : server.promoCodes) {
            if (code.code.equalsIgnoreCase(typed)) {
                promo = code;
            }
        }
        if (promo == null) {
            throw new Refusal(404, "Invalid promo code");
        }
        if (promo.expiry.getTime() <= System.currentTimeMillis()) {
            throw new Refusal(410, "This promo code has expired");
        }
        if (promo.numAvailable == 0) {
            throw new Refusal(410, "This promo code has run out");
        }
        return promo.copy();
    }

    // ---------------------------------------------------------------------------------------
    // orders

    /**
     * details is "quantity x stock id x cart row id" per item, joined by ";" (a reorder repeats
     * the stock id in the third place); extra_charges is "{name|amount}" per charge, joined by
     * "++". A new order (isReorder "false") takes its items out of the user's cart.
     */
    private JsonObject placeOrder(Request r) {
        BackendServer.User user = user(Integer.parseInt(required(r, "user_id")));
        String details = required(r, "details");
        String coords = required(r, "delivery_address_coords");
        String paymentMethod = required(r, "payment_method");
        String fee = r.field("delivery_fee");
        boolean isReorder = "true".equals(r.field("isReorder"));

        BackendServer.Order order = new BackendServer.Order();
        List<Integer> cartRowIds = new ArrayList<>();
        for (String entry : details.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] parts = entry.trim().split("x");
            if (parts.length != 3) {
                throw new Refusal(400, "Bad order details: " + entry);
            }
            int quantity = Integer.parseInt(parts[0].trim());
            BackendServer.StockItem item = stockItem(Integer.parseInt(parts[1].trim()));
            if (quantity < 1) {
                throw new Refusal(400, "Bad quantity for " + item.name);
            }
            if (quantity > item.quantity) {
                throw new Refusal(409, item.quantity == 0 ? item.name + " is out of stock"
                        : "Only " + item.quantity + " of " + item.name + " left");
            }
            BackendServer.OrderItem orderItem = new BackendServer.OrderItem();
            orderItem.id = item.id;
            orderItem.name = item.name;
            orderItem.type = item.type;
            orderItem.price = item.price;
            orderItem.quantityOrdered = quantity;
            orderItem.imageId = item.imageId;
            order.items.add(orderItem);
            cartRowIds.add(Integer.parseInt(parts[2].trim()));
        }
        if (order.items.isEmpty()) {
            throw new Refusal(400, "Your order has no items");
        }

        String charges = r.field("extra_charges");
        if (charges != null && !charges.trim().isEmpty()) {
            for (String entry : charges.split("\\+\\+")) {
                String inner = entry.trim();
                if (inner.startsWith("{")) {
                    inner = inner.substring(1);
                }
                if (inner.endsWith("}")) {
                    inner = inner.substring(0, inner.length() - 1);
                }
                int bar = inner.lastIndexOf('|');
                if (bar < 0) {
                    throw new Refusal(400, "Bad extra charge: " + entry);
                }
                BackendServer.Charge charge = new BackendServer.Charge();
                charge.name = inner.substring(0, bar);
                // The app formats the amount in the phone's locale, so the separator may be a comma.
                charge.amount = Double.parseDouble(inner.substring(bar + 1).trim().replace(',', '.'));
                order.extraCharges.add(charge);
            }
        }

        order.deliveryFee = fee == null || fee.isEmpty() ? 0 : Double.parseDouble(fee);

        String discountText = r.field("discount_code");
        BackendServer.DiscountCode discount = null;
        if (!isReorder && discountText != null && !discountText.trim().isEmpty()) {
            discount = validDiscountCode(user, discountText);
            if (discount.discountType == BackendServer.DiscountCode.DISCOUNT_FREE_DELIVERY) {
                discount.value = order.deliveryFee;
            }
        }

        order.id = server.nextOrderId++;
        order.orderNumber = String.valueOf(10000 + order.id);
        order.userId = user.id;
        order.deliveryAddress = r.field("delivery_address") == null ? "" : r.field("delivery_address");
        order.deliveryAddressCoords = coords;
        order.deliveryNote = r.field("delivery_note") == null ? "" : r.field("delivery_note");
        order.paymentMethod = paymentMethod;
        order.discount = discount;
        order.status = "PLACED";
        order.dateAdded = new Date();
        server.orders.add(order);

        for (BackendServer.OrderItem item : order.items) {
            server.findStock(item.id).quantity -= item.quantityOrdered;
        }
        if (discount != null) {
            spend(user, discount);
        }
        if (!isReorder) {
            Set<Integer> itemIds = new HashSet<>();
            for (BackendServer.OrderItem item : order.items) {
                itemIds.add(item.id);
            }
            server.cart.removeIf(row -> row.userId == user.id && (cartRowIds.contains(row.id) || itemIds.contains(row.itemId)));
        }

        JsonObject reply = ok("Your order has been placed");
        reply.addProperty("order_id", order.id);
        reply.addProperty("order_number", order.orderNumber);
        return reply;
    }

    private void spend(BackendServer.User user, BackendServer.DiscountCode applied) {
        if (applied.codeType == BackendServer.DiscountCode.TYPE_PROMO) {
            for (BackendServer.DiscountCode code : server.promoCodes) {
                if (code.id == applied.id && code.numAvailable > 0) {
                    code.numAvailable--;
                }
            }
        } else if (applied.codeType == BackendServer.DiscountCode.TYPE_VOUCHER) {
            for (BackendServer.DiscountCode code : server.voucherCodes) {
                if (code.id == applied.id) {
                    code.used = true;
                }
            }
        } else {
            user.referralUsed = true;
        }
    }

    private JsonObject cancelOrder(int orderId) {
        BackendServer.Order order = order(orderId);
        if (!order.status.equals("PLACED")) {
            throw new Refusal(409, "This order can no longer be cancelled");
        }
        order.status = "CANCELLED";
        for (BackendServer.OrderItem item : order.items) {
            BackendServer.StockItem stockItem = server.findStock(item.id);
            if (stockItem != null) {
                stockItem.quantity += item.quantityOrdered;
            }
        }
        return ok("Your order has been cancelled");
    }

    private JsonObject removeOrder(int orderId) {
        server.orders.remove(order(orderId));
        return ok("Order removed");
    }

    private JsonArray orderItems(BackendServer.Order order) {
        JsonArray array = new JsonArray();
        for (BackendServer.OrderItem item : order.items) {
            BackendServer.StockItem stockItem = server.findStock(item.id);
            JsonObject json = new JsonObject();
            json.addProperty("id", item.id);
            json.addProperty("name", item.name);
            json.addProperty("type", item.type);
            json.addProperty("price", item.price);
            json.addProperty("quantity_available", stockItem == null ? 0 : stockItem.quantity);
            json.addProperty("quantity_ordered", item.quantityOrdered);
            json.addProperty("image_id", item.imageId);
            array.add(json);
        }
        return array;
    }

    private JsonArray ordersArray(List<BackendServer.Order> orders, int limit) {
        JsonArray array = new JsonArray();
        for (int i = 0; i < orders.size() && i < limit; i++) {
            array.add(orderJson(orders.get(i)));
        }
        return array;
    }

    private JsonObject ordersPage(int userId, int page) {
        if (page < 1) {
            throw new Refusal(400, "Pages start at 1");
        }
        List<BackendServer.Order> orders = server.ordersOf(userId);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < orders.size() && i < page * PAGE_SIZE; i++) {
            items.add(orderJson(orders.get(i)));
        }
        JsonObject reply = ok("Orders");
        reply.add("items", items);
        reply.addProperty("no_of_items", orders.size());
        return reply;
    }

    private JsonObject emailReceipt(int orderId) {
        BackendServer.Order order = order(orderId);
        BackendServer.User user = user(order.userId);

        StringBuilder body = new StringBuilder();
        body.append("Hi ").append(user.firstName).append(",\n\n");
        body.append("Here is the receipt for order #").append(order.orderNumber).append(" (")
                .append(server.dateFormat.format(order.dateAdded)).append(").\n\n");
        for (BackendServer.OrderItem item : order.items) {
            body.append(item.quantityOrdered).append(" x ").append(item.name).append("  ")
                    .append(money(item.price * item.quantityOrdered)).append("\n");
        }
        body.append("\nSubtotal: ").append(money(order.subtotal())).append("\n");
        if (order.discount != null) {
            body.append(order.discount.name).append(": -").append(money(order.discountAmount())).append("\n");
        }
        body.append("Delivery fee: ").append(money(order.deliveryFee)).append("\n");
        for (BackendServer.Charge charge : order.extraCharges) {
            body.append(charge.name).append(": ").append(money(charge.amount)).append("\n");
        }
        body.append("Total: ").append(money(order.total())).append("\n");
        body.append("Paid by: ").append(order.paymentMethod).append("\n");
        body.append("Delivered to: ").append(order.deliveryAddress).append(" (").append(order.deliveryAddressCoords).append(")\n");

        server.sendMessage(user.email, "no-reply@liquify.example", "Your Liquify receipt for order #" + order.orderNumber,
                body.toString(), null);
        return ok("Receipt sent to " + user.email);
    }

    // ---------------------------------------------------------------------------------------
    // card payment, chat

    private JsonObject openCardPayment(Request r) {
        String email = r.field("email");
        if (email == null || email.trim().isEmpty()) {
            throw new Refusal(400, "An email address is needed for the payment receipt");
        }
        double amount = Double.parseDouble(required(r, "amount"));
        if (amount <= 0) {
            throw new Refusal(400, "Invalid amount");
        }
        BackendServer.CardPayment payment = new BackendServer.CardPayment();
        payment.ref = "LQP" + randomText(ALPHANUMERIC, 10);
        payment.email = email.trim();
        payment.amount = amount;
        server.cardPayments.add(payment);

        JsonObject data = new JsonObject();
        data.addProperty("link", server.baseUrl() + "card_payment/" + payment.ref);
        JsonObject reply = ok("Payment link created");
        reply.add("data", data);
        return reply;
    }

    private JsonObject sendChatMessage(Request r) {
        int fromId = Integer.parseInt(required(r, "from_id"));
        int to = Integer.parseInt(required(r, "to"));
        String msgId = required(r, "msg_id");
        String msg = r.field("msg");
        if (msg == null || msg.trim().isEmpty()) {
            throw new Refusal(400, "Message can't be empty");
        }
        user(fromId);
        if (server.findRider(to) == null) {
            throw new Refusal(404, "Rider not found");
        }
        for (BackendServer.ChatMessage sent : server.chat) {
            if (sent.msgId.equals(msgId)) {
                return ok("Message sent");
            }
        }
        BackendServer.ChatMessage message = new BackendServer.ChatMessage();
        message.msgId = msgId;
        message.fromId = fromId;
        message.to = to;
        message.msg = msg;
        message.msgTime = r.field("msg_time");
        message.received = new Date();
        server.chat.add(message);
        return ok("Message sent");
    }

    // ---------------------------------------------------------------------------------------
    // JSON

    static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", message);
        return reply;
    }

    static JsonObject error(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", true);
        reply.addProperty("status_code", status);
        reply.addProperty("message", message);
        return reply;
    }

    private JsonObject withUser(JsonObject reply, BackendServer.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("first_name", user.firstName);
        json.addProperty("last_name", user.lastName);
        json.addProperty("dob", user.dob);
        json.addProperty("email", user.email);
        json.addProperty("mobile_number", user.mobileNumber);
        json.addProperty("delivery_address", user.deliveryAddress);
        json.addProperty("delivery_address_coords", user.deliveryAddressCoords);
        json.addProperty("saved_locations", user.savedLocations);
        json.addProperty("referral_code", user.referralCode);
        json.addProperty("account_activated", user.accountActivated ? 1 : 0);
        json.addProperty("date_joined", server.dateFormat.format(user.dateJoined));
        json.addProperty("profile_picture", user.profilePicture);
        reply.add("user", json);
        return reply;
    }

    private JsonObject stockJson(BackendServer.StockItem item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item.id);
        json.addProperty("name", item.name);
        json.addProperty("type", item.type);
        json.addProperty("p_price", item.pPrice);
        json.addProperty("price", item.price);
        json.addProperty("quantity", item.quantity);
        json.addProperty("image_id", item.imageId);
        json.addProperty("date_added", server.dateFormat.format(item.dateAdded));
        return json;
    }

    private JsonObject codeJson(BackendServer.DiscountCode code) {
        JsonObject json = new JsonObject();
        json.addProperty("id", code.id);
        json.addProperty("code_type", code.codeType);
        json.addProperty("discount_type", code.discountType);
        json.addProperty("code", code.code);
        json.addProperty("name", code.name);
        json.addProperty("description", code.description);
        json.addProperty("value", code.value);
        json.addProperty("date_added", server.dateFormat.format(code.dateAdded));
        return json;
    }

    /**
     * Optional keys are left out, never sent as null.
     */
    private JsonObject orderJson(BackendServer.Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("id", order.id);
        json.addProperty("order_number", order.orderNumber);
        json.addProperty("user_id", order.userId);
        json.add("order_items", orderItems(order));
        json.addProperty("delivery_address", order.deliveryAddress);
        json.addProperty("delivery_address_coords", order.deliveryAddressCoords);
        json.addProperty("delivery_fee", order.deliveryFee);
        json.addProperty("delivery_note", order.deliveryNote);
        json.addProperty("payment_method", order.paymentMethod);
        json.addProperty("order_status", order.status);
        json.addProperty("date_added", server.dateFormat.format(order.dateAdded));
        if (order.deliveryStartLocation != null) {
            json.addProperty("delivery_start_location", order.deliveryStartLocation);
        }
        if (order.deliveryStartDate != null) {
            json.addProperty("delivery_start_datetime", server.dateFormat.format(order.deliveryStartDate));
        }
        if (order.deliveryCompleteDate != null) {
            json.addProperty("delivery_complete_datetime", server.dateFormat.format(order.deliveryCompleteDate));
        }
        if (order.rider != null) {
            JsonObject rider = new JsonObject();
            rider.addProperty("id", order.rider.id);
            rider.addProperty("first_name", order.rider.firstName);
            rider.addProperty("last_name", order.rider.lastName);
            rider.addProperty("mobile_number", order.rider.mobileNumber);
            rider.addProperty("email", order.rider.email);
            json.add("rider_details", rider);
        }
        if (!order.extraCharges.isEmpty()) {
            JsonArray charges = new JsonArray();
            for (BackendServer.Charge charge : order.extraCharges) {
                JsonObject chargeJson = new JsonObject();
                chargeJson.addProperty("name", charge.name);
                chargeJson.addProperty("amount", charge.amount);
                charges.add(chargeJson);
            }
            json.add("extra_charges", charges);
        }
        if (order.discount != null) {
            JsonObject discount = new JsonObject();
            discount.addProperty("id", order.discount.id);
            discount.addProperty("code_type", order.discount.codeType);
            discount.addProperty("discount_type", order.discount.discountType);
            discount.addProperty("code", order.discount.code);
            discount.addProperty("name", order.discount.name);
            discount.addProperty("value", order.discount.value);
            json.add("discount_details", discount);
        }
        return json;
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private static String required(Request r, String name) {
        String value = r.field(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refusal(400, name + " is required");
        }
        return value;
    }

    private BackendServer.User user(int id) {
        BackendServer.User user = server.findUser(id);
        if (user == null) {
            throw new Refusal(404, "User not found");
        }
        return user;
    }

    private BackendServer.User userByMobileNumber(String mobileNumber) {
        for (BackendServer.User user : server.users) {
            if (user.mobileNumber.equals(mobileNumber)) {
                return user;
            }
        }
        return null;
    }

    private BackendServer.User userByEmail(String email) {
        for (BackendServer.User user : server.users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private BackendServer.StockItem stockItem(int id) {
        BackendServer.StockItem item = server.findStock(id);
        if (item == null) {
            throw new Refusal(404, "Item not found");
        }
        return item;
    }

    private BackendServer.CartRow cartRow(int id) {
        for (BackendServer.CartRow row : server.cart) {
            if (row.id == id) {
                return row;
            }
        }
        throw new Refusal(404, "Item not found in cart");
    }

    private BackendServer.Order order(int id) {
        BackendServer.Order order = server.findOrder(id);
        if (order == null) {
            throw new Refusal(404, "Order not found");
        }
        return order;
    }

    private static String newPassword(String password) {
        if (password == null || password.isEmpty()) {
            throw new Refusal(400, "new_password is required");
        }
        if (password.length() < 8) {
            throw new Refusal(400, "The password must have at least 8 characters");
        }
        return password;
    }

    /**
     * A new 6-digit code for the number or e-mail address, replacing its earlier one of the same
     * kind; it expires in 3 minutes.
     */
    private String newCode(int kind, String target) {
        removeCodes(kind, target);
        BackendServer.Code code = new BackendServer.Code();
        code.kind = kind;
        code.target = target;
        code.code = randomText("0123456789", 6);
        code.expiresAt = System.currentTimeMillis() + CODE_LIFETIME;
        server.codes.add(code);
        return code.code;
    }

    private BackendServer.Code checkCode(int kind, String target, String typed) {
        BackendServer.Code pending = null;
        for (BackendServer.Code code : server.codes) {
            if (code.kind == kind && code.target.equalsIgnoreCase(target)) {
                pending = code;
            }
        }
        if (pending == null) {
            throw new Refusal(404, "No verification code was sent to " + target);
        }
        if (!pending.code.equals(typed.trim())) {
            throw new Refusal(400, "Incorrect verification code");
        }
        if (pending.expiresAt < System.currentTimeMillis()) {
            throw new Refusal(410, "The verification code has expired. Request a new one");
        }
        return pending;
    }

    private void removeCodes(int kind, String target) {
        Iterator<BackendServer.Code> iterator = server.codes.iterator();
        while (iterator.hasNext()) {
            BackendServer.Code code = iterator.next();
            if (code.kind == kind && code.target.equalsIgnoreCase(target)) {
                iterator.remove();
            }
        }
    }

    private void sendActivationEmail(BackendServer.User user) {
        removeCodes(BackendServer.Code.ACTIVATION, user.email);
        BackendServer.Code code = new BackendServer.Code();
        code.kind = BackendServer.Code.ACTIVATION;
        code.target = user.email;
        code.code = randomText(ALPHANUMERIC.toLowerCase(Locale.ROOT), 16);
        code.expiresAt = Long.MAX_VALUE;
        server.codes.add(code);
        server.sendMessage(user.email, "no-reply@liquify.example", "Activate your Liquify account",
                "Hi " + user.firstName + ",\n\nOpen this link to activate your account: " + server.baseUrl() + "activate/" + code.code,
                code.code);
    }

    private String newReferralCode() {
        while (true) {
            String code = "LQFY-" + randomText(ALPHANUMERIC, 6);
            boolean taken = false;
            for (BackendServer.User user : server.users) {
                if (code.equals(user.referralCode)) {
                    taken = true;
                }
            }
            if (!taken) {
                return code;
            }
        }
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(server.random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private String saveUpload(int userId, Request.Upload upload) {
        String name = new File(upload.fileName).getName();
        File file = server.userFile(userId, name);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), upload.data);
        } catch (IOException e) {
            throw new Refusal(500, "The file could not be saved");
        }
        return name;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "K%.2f", amount);
    }
}
