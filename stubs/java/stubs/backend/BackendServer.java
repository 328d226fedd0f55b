/*
 * Replacement of the app's backend server, for the tests and the start. The real server can't be
 * had here, so this one answers the same requests on 127.0.0.1 (a free port) with the JDK's
 * HttpServer: the 48 routes under api/v3/ (ApiRoutes), the uploaded files under users/<id>/, the
 * riders' pictures under riders/<id>/, the stock and carousel images under res/images/, and the
 * card payment page (a billing stand-in) under card_payment/. Its state is in memory, seeded from
 * backend/seed.json on the class path; SMS and e-mail go to an outbox the tests can read, since
 * this machine has no phone network or mail host.
 */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

public class BackendServer
{
    private static BackendServer instance;

    private final HttpServer http;
    private final String baseUrl;
    final File uploadsDir;
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    final Random random = new Random();
    private final ApiRoutes routes = new ApiRoutes(this);

    // store settings
    boolean storeOpen;
    String openingHours;
    String appVersion;
    int minDeliveryFee;
    int minDeliveryFeeDist;
    String baseLocationCoords;
    final List<String> carouselImages = new ArrayList<>();

    final List<User> users = new ArrayList<>();
    final List<StockItem> stock = new ArrayList<>();
    final List<CartRow> cart = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<DiscountCode> promoCodes = new ArrayList<>();
    final List<DiscountCode> voucherCodes = new ArrayList<>();
    DiscountCode referralRule;
    final List<Rider> riders = new ArrayList<>();
    final List<Message> outbox = new ArrayList<>();
    final List<Code> codes = new ArrayList<>();
    final List<ChatMessage> chat = new ArrayList<>();
    final List<CardPayment> cardPayments = new ArrayList<>();

    int nextUserId;
    int nextCartRowId;
    int nextOrderId;

    public static class User
    {
        public int id;
        public String firstName;
        public String lastName;
        public String dob;
        public String email;
        public String mobileNumber;
        public String password;
        public String deliveryAddress = "";
        public String deliveryAddressCoords = "";
        public String savedLocations = "-";
        public String referralCode;
        public boolean accountActivated;
        public Date dateJoined;
        public String profilePicture = "";
        /** Set once the user has placed an order with someone's referral code. */
        public boolean referralUsed;
    }

    public static class StockItem
    {
        public int id;
        public String name;
        public String type;
        public double pPrice;
        public double price;
        public int quantity;
        public String imageId;
        public Date dateAdded;
    }

    public static class CartRow
    {
        public int id;
        public int userId;
        public int itemId;
        public int quantity;
    }

    public static class OrderItem
    {
        public int id;
        public String name;
        public String type;
        public double price;
        public int quantityOrdered;
        public String imageId;
    }

    public static class Charge
    {
        public String name;
        public double amount;
    }

    public static class Order
    {
        public int id;
        public String orderNumber;
        public int userId;
        public final List<OrderItem> items = new ArrayList<>();
        public String deliveryAddress;
        public String deliveryAddressCoords;
        public double deliveryFee;
        public String deliveryNote;
        public String paymentMethod;
        public final List<Charge> extraCharges = new ArrayList<>();
        /** The code applied, with value as charged (the fee for free delivery); null for none. */
        public DiscountCode discount;
        public String status;
        public Date dateAdded;
        public String deliveryStartLocation;
        public Date deliveryStartDate;
        public Date deliveryCompleteDate;
        public Rider rider;

        public double subtotal() {
            double subtotal = 0;
            for (OrderItem item : items) {
                subtotal += item.price * item.quantityOrdered;
            }
            return subtotal;
        }

        public double discountAmount() {
            if (discount == null) {
                return 0;
            }
            if (discount.discountType == DiscountCode.DISCOUNT_PERCENTAGE) {
                return subtotal() * discount.value / 100.0;
            }
            if (discount.discountType == DiscountCode.DISCOUNT_FREE_DELIVERY) {
                return deliveryFee;
            }
            return discount.value;
        }

        public double total() {
            double charges = 0;
            for (Charge charge : extraCharges) {
                charges += charge.amount;
            }
            return subtotal() - discountAmount() + deliveryFee + charges;
        }
    }

    public static class DiscountCode
    {
        public static final int TYPE_PROMO = 1;
        public static final int TYPE_VOUCHER = 2;
        public static final int TYPE_REFERRAL = 3;
        public static final int DISCOUNT_AMOUNT = 1;
        public static final int DISCOUNT_PERCENTAGE = 2;
        public static final int DISCOUNT_FREE_DELIVERY = 3;

        public int id;
        public int codeType;
        public int discountType;
        public String code;
        public String name;
        public String description;
        public double value;
        public Date dateAdded;
        /** Promo codes: uses left, -1 for no limit. */
        public int numAvailable;
        /** Promo codes only. */
        public Date expiry;
        /** Vouchers: the owner. */
        public int userId;
        /** Vouchers: spent on an order. */
        public boolean used;

        DiscountCode copy() {
            DiscountCode copy = new DiscountCode();
            copy.id = id;
            copy.codeType = codeType;
            copy.discountType = discountType;
            copy.code = code;
            copy.name = name;
            copy.description = description;
            copy.value = value;
            copy.dateAdded = dateAdded;
            copy.numAvailable = numAvailable;
            copy.expiry = expiry;
            copy.userId = userId;
            copy.used = used;
            return copy;
        }
    }

    public static class Rider
    {
        public int id;
        public String firstName;
        public String lastName;
        public String mobileNumber;
        public String email;
    }

    /**
     * An SMS (to a mobile number, from "Liquify") or an e-mail (to an address) the server sent.
     */
    public static class Message
    {
        public final String to;
        public final String from;
        public final String subject;
        public final String body;
        /** The code the message carries (SMS code, reset code, activation code), or null. */
        public final String code;
        public final Date sentAt;

        Message(String to, String from, String subject, String body, String code) {
            this.to = to;
            this.from = from;
            this.subject = subject;
            this.body = body;
            this.code = code;
            this.sentAt = new Date();
        }

        @Override
        public String toString() {
            return "to " + to + " from " + from + (subject != null ? " [" + subject + "]" : "") + ": " + body;
        }
    }

    public static class ChatMessage
    {
        public String msgId;
        public int fromId;
        public int to;
        public String msg;
        public String msgTime;
        public Date received;
    }

    public static class CardPayment
    {
        public String ref;
        public String email;
        public double amount;
        public boolean paid;
    }

    /**
     * A pending code: an SMS code for a number, a reset code or an activation code for an e-mail.
     */
    static class Code
    {
        static final int SMS = 1;
        static final int RESET = 2;
        static final int ACTIVATION = 3;

        int kind;
        String target;
        String code;
        long expiresAt;
        boolean verified;
    }

    private BackendServer() throws IOException {
        uploadsDir = Files.createTempDirectory("liquify-backend").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            deleteContents(uploadsDir);
            uploadsDir.delete();
        }));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-server");
            thread.setDaemon(true);
            return thread;
        }));
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        reset();
    }

    /**
     * Starts the server once per JVM (later calls return the same one) and points the app at it
     * through the System property liquify.base_url.
     */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                BackendServer server = new BackendServer();
                // The dispatcher thread takes its daemon flag from the thread that starts it, so
                // a daemon starter keeps the server from holding the JVM open.
                Thread starter = new Thread(server.http::start, "backend-server-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                instance = server;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Backend server failed to start", e);
            }
        }
        System.setProperty("liquify.base_url", instance.baseUrl);
        return instance;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * Back to the seed state: seed settings, stock, codes and riders; no users, carts, orders,
     * messages, payments or uploaded files.
     */
    public synchronized void reset() {
        users.clear();
        cart.clear();
        orders.clear();
        outbox.clear();
        codes.clear();
        chat.clear();
        cardPayments.clear();
        nextUserId = 1;
        nextCartRowId = 1;
        nextOrderId = 1;
        deleteContents(uploadsDir);
        Seed.load(this);
    }

    public synchronized List<Message> outbox() {
        return new ArrayList<>(outbox);
    }

    /**
     * The code in the newest message sent to this mobile number or e-mail address, or null.
     */
    public synchronized String lastCode(String phoneOrEmail) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Message message = outbox.get(i);
            if (message.code != null && message.to.equalsIgnoreCase(phoneOrEmail)) {
                return message.code;
            }
        }
        return null;
    }

    public synchronized void setStoreOpen(boolean open) {
        storeOpen = open;
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /**
     * Moves an order on. ENROUTE and ARRIVING take the rider (riderId > 0) and set the start time
     * and place of the delivery if not set; DELIVERED sets the completion time as well.
     */
    public synchronized void setOrderStatus(int orderId, String status, int riderId) {
        Order order = findOrder(orderId);
        if (order == null) {
            throw new IllegalArgumentException("No order " + orderId);
        }
        if (riderId > 0) {
            Rider rider = findRider(riderId);
            if (rider == null) {
                throw new IllegalArgumentException("No rider " + riderId);
            }
            order.rider = rider;
        }
        if (status.equals("ENROUTE") || status.equals("ARRIVING") || status.equals("DELIVERED")) {
            if (order.deliveryStartDate == null) {
                order.deliveryStartDate = new Date();
            }
            if (order.deliveryStartLocation == null) {
                order.deliveryStartLocation = baseLocationCoords;
            }
        }
        if (status.equals("DELIVERED")) {
            order.deliveryCompleteDate = new Date();
        }
        order.status = status;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized User user(int id) {
        return findUser(id);
    }

    public synchronized User userByMobileNumber(String mobileNumber) {
        for (User user : users) {
            if (user.mobileNumber.equals(mobileNumber)) {
                return user;
            }
        }
        return null;
    }

    /** The live stock items: a test may change a price or quantity in place. */
    public synchronized List<StockItem> stock() {
        return new ArrayList<>(stock);
    }

    public synchronized List<CartRow> cart(int userId) {
        List<CartRow> rows = new ArrayList<>();
        for (CartRow row : cart) {
            if (row.userId == userId) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The user's orders, newest first. */
    public synchronized List<Order> orders(int userId) {
        return ordersOf(userId);
    }

    public synchronized Order order(int id) {
        return findOrder(id);
    }

    /** The user's saved locations as the app encodes them, "-" for none. */
    public synchronized String savedLocations(int userId) {
        User user = findUser(userId);
        return user == null ? null : user.savedLocations;
    }

    public synchronized List<ChatMessage> chatMessages() {
        return new ArrayList<>(chat);
    }

    public synchronized List<CardPayment> cardPayments() {
        return new ArrayList<>(cardPayments);
    }

    /** A file uploaded for the user (it may not exist). */
    public File userFile(int userId, String fileName) {
        return new File(new File(new File(uploadsDir, "users"), String.valueOf(userId)), fileName);
    }

    User findUser(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    Order findOrder(int id) {
        for (Order order : orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    Rider findRider(int id) {
        for (Rider rider : riders) {
            if (rider.id == id) {
                return rider;
            }
        }
        return null;
    }

    StockItem findStock(int id) {
        for (StockItem item : stock) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Newest first; the same order for every page. */
    List<Order> ordersOf(int userId) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders) {
            if (order.userId == userId) {
                list.add(order);
            }
        }
        list.sort((a, b) -> {
            int byDate = b.dateAdded.compareTo(a.dateAdded);
            return byDate != 0 ? byDate : Integer.compare(b.id, a.id);
        });
        return list;
    }

    void sendMessage(String to, String from, String subject, String body, String code) {
        outbox.add(new Message(to, from, subject, body, code));
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> segments = Request.pathSegments(exchange.getRequestURI().getRawPath());
            String first = segments.isEmpty() ? "" : segments.get(0);

            if (segments.size() >= 2 && first.equals("api") && segments.get(1).equals("v3")) {
                Request request = Request.read(exchange, segments.subList(2, segments.size()));
                JsonElement reply;
                synchronized (this) {
                    reply = routes.answer(request);
                }
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (segments.size() == 4 && first.equals("res") && segments.get(1).equals("images")
                    && (segments.get(2).equals("stock") || segments.get(2).equals("carousel"))) {
                sendResource(exchange, "backend/images/" + segments.get(2) + "/" + new File(segments.get(3)).getName());
            } else if (segments.size() == 3 && first.equals("riders")) {
                sendResource(exchange, "backend/images/riders/" + new File(segments.get(1)).getName() + "/"
                        + new File(segments.get(2)).getName());
            } else if (segments.size() == 3 && first.equals("users")) {
                File file = new File(new File(new File(uploadsDir, "users"), new File(segments.get(1)).getName()),
                        new File(segments.get(2)).getName());
                byte[] data = null;
                synchronized (this) {
                    if (file.isFile()) {
                        data = Files.readAllBytes(file.toPath());
                    }
                }
                if (data != null) {
                    send(exchange, 200, contentType(data), data);
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (first.equals("card_payment") && segments.size() >= 2) {
                cardPaymentPage(exchange, segments);
            } else if (segments.size() == 2 && first.equals("activate")) {
                activationPage(exchange, segments.get(1));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject error = ApiRoutes.error(500, "Server error: " + e);
            send(exchange, 200, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * card_payment/<ref>: the paid payment redirects to its return URL; an unpaid one shows a page
     * whose button goes to card_payment/<ref>/pay, which always answers unpaid.
     */
    private void cardPaymentPage(HttpExchange exchange, List<String> segments) throws IOException {
        String ref = segments.get(1);
        CardPayment payment = null;
        synchronized (this) {
            for (CardPayment p : cardPayments) {
                if (p.ref.equals(ref)) {
                    payment = p;
                }
            }
        }
        String returnUrl = baseUrl + "card_payment/" + ref + "/return?status=";
        if (payment == null) {
            send(exchange, 404, "text/html; charset=utf-8", page("Payment not found", "<p>No such payment.</p>"));
        } else if (segments.size() == 2) {
            if (payment.paid) {
                redirect(exchange, returnUrl + "paid");
            } else {
                String body = "<p>Amount: K" + String.format(Locale.US, "%.2f", payment.amount) + "</p>"
                        + "<p>Receipt to: " + escape(payment.email) + "</p>"
                        + "<form method=\"post\" action=\"" + baseUrl + "card_payment/" + ref + "/pay\">"
                        + "<button type=\"submit\">Pay now</button></form>";
                send(exchange, 200, "text/html; charset=utf-8", page("Card payment", body));
            }
        } else if (segments.size() == 3 && segments.get(2).equals("pay")) {
            // The billing stand-in takes no card: every attempt comes back unpaid.
            redirect(exchange, returnUrl + "unpaid");
        } else if (segments.size() == 3 && segments.get(2).equals("return")) {
            String query = exchange.getRequestURI().getRawQuery();
            String status = query != null && query.contains("status=paid") ? "paid" : "unpaid";
            send(exchange, 200, "text/html; charset=utf-8", page("Payment " + status, "<p>Payment " + status + ".</p>"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * activate/<code>: the link of the activation e-mail.
     */
    private void activationPage(HttpExchange exchange, String code) throws IOException {
        boolean activated = false;
        synchronized (this) {
            for (Code pending : new ArrayList<>(codes)) {
                if (pending.kind == Code.ACTIVATION && pending.code.equals(code)) {
                    for (User user : users) {
                        if (user.email.equalsIgnoreCase(pending.target)) {
                            user.accountActivated = true;
                            activated = true;
                        }
                    }
                    codes.remove(pending);
                }
            }
        }
        if (activated) {
            send(exchange, 200, "text/html; charset=utf-8", page("Account activated", "<p>Your account has been activated.</p>"));
        } else {
            send(exchange, 404, "text/html; charset=utf-8", page("Invalid link", "<p>This activation link is not valid.</p>"));
        }
    }

    private void sendResource(HttpExchange exchange, String path) throws IOException {
        InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data;
        try {
            data = Request.readAll(in);
        } finally {
            in.close();
        }
        send(exchange, 200, contentType(data), data);
    }

    /**
     * From the bytes, not the name: the seed's .jpg stock images hold PNG data.
     */
    private static String contentType(byte[] data) {
        if (data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
