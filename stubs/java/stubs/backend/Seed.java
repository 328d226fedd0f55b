/*
 * Part of the replacement of the app's backend server (for the tests and the start; the real
 * server can't be had here). Loads the seed state from backend/seed.json on the class path: store
 * settings, stock, riders, promo codes, vouchers and the referral rule. Dates in the seed are
 * given as days before (added_days_ago) or after (expires_in_days) the time of loading, so "new"
 * items stay new and promo codes stay valid.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * load clears each server list before filling it, so calling it again resets the server to the
 * seed state, with dates computed from the current time. A missing seed file throws
 * IllegalStateException. Every key that load reads directly must be present, because the
 * get(...).getAs... calls do not check for it; only "code" and "added_days_ago" are optional
 * inside code(), where an absent "added_days_ago" counts as zero days.
 */
class Seed
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    static void load(BackendServer server) {
        JsonObject seed = read();
        long now = System.currentTimeMillis();

        JsonObject settings = seed.getAsJsonObject("settings");
        server.storeOpen = settings.get("store_open").getAsBoolean();
        server.openingHours = settings.get("opening_hours").getAsString();
        server.appVersion = settings.get("app_version").getAsString();
        server.minDeliveryFee = settings.get("min_delivery_fee").getAsInt();
        server.minDeliveryFeeDist = settings.get("min_delivery_fee_dist").getAsInt();
        server.baseLocationCoords = settings.get("base_location_coords").getAsString();
        server.carouselImages.clear();
        for (JsonElement name : settings.getAsJsonArray("carousel_images")) {
            server.carouselImages.add(name.getAsString());
        }

        server.stock.clear();
        for (JsonElement element : seed.getAsJsonArray("stock")) {
            JsonObject json = element.getAsJsonObject();
            BackendServer.StockItem item = new BackendServer.StockItem();
            item.id = json.get("id").getAsInt();
            item.name = json.get("name").getAsString();
            item.type = json.get("type").getAsString();
            item.pPrice = json.get("p_price").getAsDouble();
            item.price = json.get("price").getAsDouble();
            item.quantity = json.get("quantity").getAsInt();
            item.imageId = json.get("image_id").getAsString();
            item.dateAdded = new Date(now - json.get("added_days_ago").getAsLong() * DAY);
            server.stock.add(item);
        }

        server.riders.clear();
        for (JsonElement element : seed.getAsJsonArray("riders")) {
            JsonObject json = element.getAsJsonObject();
            BackendServer.Rider rider = new BackendServer.Rider();
            rider.id = json.get("id").getAsInt();
            rider.firstName = json.get("first_name").getAsString();
            rider.lastName = json.get("last_name").getAsString();
            rider.mobileNumber = json.get("mobile_number").getAsString();
            rider.email = json.get("email").getAsString();
            server.riders.add(rider);
        }

        server.promoCodes.clear();
        for (JsonElement element : seed.getAsJsonArray("promo_codes")) {
            JsonObject json = element.getAsJsonObject();
            BackendServer.DiscountCode code = code(json, BackendServer.DiscountCode.TYPE_PROMO, now);
            code.numAvailable = json.get("num_available").getAsInt();
            code.expiry = new Date(now + json.get("expires_in_days").getAsLong() * DAY);
            server.promoCodes.add(code);
        }

        server.voucherCodes.clear();
        for (JsonElement element : seed.getAsJsonArray("voucher_codes")) {
            JsonObject json = element.getAsJsonObject();
            BackendServer.DiscountCode code = code(json, BackendServer.DiscountCode.TYPE_VOUCHER, now);
            code.userId = json.get("user_id").getAsInt();
            server.voucherCodes.add(code);
        }

        JsonObject referral = seed.getAsJsonObject("referral");
        server.referralRule = code(referral, BackendServer.DiscountCode.TYPE_REFERRAL, now);
    }

    private static BackendServer.DiscountCode code(JsonObject json, int codeType, long now) {
        BackendServer.DiscountCode code = new BackendServer.DiscountCode();
        code.id = json.get("id").getAsInt();
        code.codeType = codeType;
        code.discountType = json.get("discount_type").getAsInt();
        code.code = json.has("code") ? json.get("code").getAsString() : null;
        code.name = json.get("name").getAsString();
        code.description = json.get("description").getAsString();
        code.value = json.get("value").getAsDouble();
        code.dateAdded = new Date(now - (json.has("added_days_ago") ? json.get("added_days_ago").getAsLong() : 0) * DAY);
        return code;
    }

    private static JsonObject read() {
        InputStream in = Seed.class.getClassLoader().getResourceAsStream("backend/seed.json");
        if (in == null) {
            throw new IllegalStateException("backend/seed.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("backend/seed.json could not be read", e);
        }
    }
}
