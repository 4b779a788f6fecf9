// Part of the stand-in backend (see StandInServer): the fixed seed of merchants the stand-in serves
// (made-up shops with locations, colours, Twitter handles and a few tweets each, plus some tweets by
// made-up customers that mention them), and the merchant "User" JSON the app reads. Nothing here
// is real data; the app cannot add or change merchants.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Seed {
  private Seed() {
  }

  /** One seeded merchant. */
  public static final class Merchant {
    public final String id;
    /** The token of the merchant's share link, {@code <base>places/<token>}. */
    public final String token;
    public final String name;
    public final String bio;
    public final String street1;
    public final String city;
    public final String state;
    public final String postalCode;
    public final String phone;
    public final String twitter;
    /** Card colour as six hex digits, the form the app parses. */
    public final String cardColor;
    public final double latitude;
    public final double longitude;
    public final boolean curated;
    public final boolean mobileBusiness;
    /** Sales tax in basis points, used for items a test adds without a tax amount. */
    public final int taxBasisPoints;
    final List<SeedTweet> tweets;

    Merchant(String id, String token, String name, String bio, String street1, String city,
        String state, String postalCode, String phone, String twitter, String cardColor,
        double latitude, double longitude, boolean curated, boolean mobileBusiness,
        int taxBasisPoints, SeedTweet... tweets) {
      this.id = id;
      this.token = token;
      this.name = name;
      this.bio = bio;
      this.street1 = street1;
      this.city = city;
      this.state = state;
      this.postalCode = postalCode;
      this.phone = phone;
      this.twitter = twitter;
      this.cardColor = cardColor;
      this.latitude = latitude;
      this.longitude = longitude;
      this.curated = curated;
      this.mobileBusiness = mobileBusiness;
      this.taxBasisPoints = taxBasisPoints;
      this.tweets = Collections.unmodifiableList(Arrays.asList(tweets));
    }

    public int rgb() {
      return Integer.parseInt(cardColor, 16);
    }
  }

  /** A tweet in the seed; its time is {@code minutesAgo} before the server started. */
  static final class SeedTweet {
    final String id;
    final String screenName;
    final String userName;
    final String text;
    final int minutesAgo;

    SeedTweet(String id, String screenName, String userName, String text, int minutesAgo) {
      this.id = id;
      this.screenName = screenName;
      this.userName = userName;
      this.text = text;
      this.minutesAgo = minutesAgo;
    }
  }

  private static SeedTweet tweet(String id, String screenName, String userName, String text,
      int minutesAgo) {
    return new SeedTweet(id, screenName, userName, text, minutesAgo);
  }

  static List<Merchant> merchants() {
    List<Merchant> list = new ArrayList<Merchant>();
    list.add(new Merchant("101", "bd7q2x", "Blue Door Coffee",
        "Small-batch roasts and fresh pastries every morning.", "210 Valencia St", "San Francisco",
        "CA", "94103", "(415) 555-0101", "bluedoorcoffee", "1f5fa8", 37.7690, -122.4222, true,
        false, 850,
        tweet("2000000101", "bluedoorcoffee", "Blue Door Coffee",
            "New single origin on the bar today: a bright washed coffee with notes of peach.", 40),
        tweet("2000000102", "bluedoorcoffee", "Blue Door Coffee",
            "Our morning buns pair well with the loaves from @goldencrustsf next door.", 300),
        tweet("2000000103", "bluedoorcoffee", "Blue Door Coffee",
            "Open at 7 tomorrow. Pay by name: just say hi at the register.", 1500)));
    list.add(new Merchant("102", "gc4m8k", "Golden Crust Bakery",
        "Sourdough, rye and seasonal fruit tarts baked daily.", "3120 16th St", "San Francisco",
        "CA", "94103", "(415) 555-0102", "goldencrustsf", "c2791b", 37.7648, -122.4219, true,
        false, 850,
        tweet("2000000201", "goldencrustsf", "Golden Crust Bakery",
            "Apricot tarts are back for the season.", 90),
        tweet("2000000202", "goldencrustsf", "Golden Crust Bakery",
            "Country loaves out of the oven at 11.", 720)));
    list.add(new Merchant("103", "pl2v9d", "Paper Lantern Books",
        "Independent bookshop with a reading corner and weekly author talks.", "845 Guerrero St",
        "San Francisco", "CA", "94110", "(415) 555-0103", "paperlanternbks", "6b3fa0", 37.7577,
        -122.4236, true, false, 850,
        tweet("2000000301", "paperlanternbks", "Paper Lantern Books",
            "Author talk on Thursday at 7pm. Coffee from @bluedoorcoffee on the house.", 200),
        tweet("2000000302", "paperlanternbks", "Paper Lantern Books",
            "Staff picks shelf refreshed: ten new novels.", 2900)));
    list.add(new Merchant("104", "sb6t3w", "Sunset Bike Works",
        "Repairs, tune-ups and commuter bikes.", "1502 Irving St", "San Francisco", "CA", "94122",
        "(415) 555-0104", "sunsetbikeworks", "2e8b57", 37.7637, -122.4750, false, false, 850,
        tweet("2000000401", "sunsetbikeworks", "Sunset Bike Works",
            "Spring tune-up special all month.", 600)));
    list.add(new Merchant("105", "rd8h5n", "Rolling Dumpling Truck",
        "Hand-folded dumplings from a truck that moves around the city.", "Dolores Park",
        "San Francisco", "CA", "94114", "(415) 555-0105", "rollingdumpling", "b0302f", 37.7596,
        -122.4269, false, true, 850,
        tweet("2000000501", "rollingdumpling", "Rolling Dumpling Truck",
            "Parked by the park until 3pm today.", 25),
        tweet("2000000502", "rollingdumpling", "Rolling Dumpling Truck",
            "Pork and chive is sold out, vegetable dumplings still steaming.", 130)));
    return list;
  }

  /** Tweets by customers who mention the merchants; they only show up in searches. */
  static List<SeedTweet> customerTweets() {
    return Arrays.asList(
        tweet("2000000901", "mira_walks", "Mira",
            "Best cortado in the Mission is at @bluedoorcoffee", 15),
        tweet("2000000902", "tomcycles", "Tom",
            "@sunsetbikeworks fixed my wheel in twenty minutes. Thanks!", 240),
        tweet("2000000903", "jun_reads", "Jun",
            "Lost an afternoon at @paperlanternbks again.", 480),
        tweet("2000000904", "mira_walks", "Mira",
            "Following @rollingdumpling around town like it's my job.", 900),
        tweet("2000000905", "alexbakes", "Alex",
            "The rye at @goldencrustsf is the real thing. Also coffee at @bluedoorcoffee after.",
            1300));
  }

  /** The merchant as the app's {@code User} JSON, with image URLs under {@code base}. */
  static JsonObject merchantJson(Merchant m, String base) {
    JsonObject o = new JsonObject();
    o.addProperty("id", m.id);
    o.addProperty("name", m.name);
    String images = base + "images/merchants/" + m.id + "/";
    o.add("image", StandInServer.imagesJson(images + "64x64.png", images + "128x128.png",
        images + "256x256.png", images + "512x512.png"));
    o.addProperty("featured_image_url", images + "640x360.png");
    o.addProperty("menu_url", base + "places/" + m.token + "/menu");
    o.addProperty("bio", m.bio);
    o.addProperty("phone", m.phone);
    JsonObject location = new JsonObject();
    location.addProperty("latitude", m.latitude);
    location.addProperty("longitude", m.longitude);
    o.add("location", location);
    o.addProperty("location_uncertainty", m.mobileBusiness ? 250f : 20f);
    o.addProperty("twitter", m.twitter);
    o.addProperty("url", base + "places/" + m.token);
    o.addProperty("street1", m.street1);
    o.addProperty("city", m.city);
    o.addProperty("state", m.state);
    o.addProperty("postal_code", m.postalCode);
    o.addProperty("card_color", m.cardColor);
    o.addProperty("pin_set", false);
    o.addProperty("mobile_business", m.mobileBusiness);
    o.addProperty("can_accept_incentive_payments", true);
    o.addProperty("short_url", base + "places/" + m.token);
    if (m.curated) {
      JsonObject curated = new JsonObject();
      curated.addProperty("image_576x320_url", images + "576x320.png");
      curated.addProperty("image_286x160_url", images + "286x160.png");
      o.add("curated_image", curated);
    }
    return o;
  }
}
