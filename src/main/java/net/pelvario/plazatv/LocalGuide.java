/*
 * Holds a fixed local guide: four enum sections, each with title, hint and note string ids and a
 * list of places. Each Place pairs a title and a detail resource id with a literal address and a
 * separate free-text search query. mapUrl turns that query into a map-search web address. The
 * HOTEL place is defined once and reused as the first entry of PRACTICAL.
 */
package net.pelvario.plazatv;

import android.net.Uri;

final class LocalGuide {
    static final String HOTEL_ADDRESS = "Primerna 1, 22000 Primerovo";
    /**
     * PRACTICAL refers to this same instance, so any edit here shows up both where HOTEL is used
     * directly and in that section. Its search query adds the hotel name to the address to sharpen
     * map results.
     */
    static final Place HOTEL = new Place(R.string.guide_hotel_address, HOTEL_ADDRESS,
            R.string.guide_hotel_detail, "Hotel Primer Primerna 1 Primerovo");

    private LocalGuide() {
    }

    /**
     * Each constant passes title, hint and note ids, then a varargs list of places. CITY has 4
     * places, NATURE 3, DINING 4 and PRACTICAL 4.
     */
    enum Section {
        CITY(R.string.guide_city, R.string.guide_city_hint, R.string.guide_city_route,
                new Place(R.string.guide_palace, "Pivarska 2, Sremska Mitrovica", R.string.guide_palace_detail,
                        "Carska palata Sirmijum Pivarska 2 Sremska Mitrovica"),
                new Place(R.string.guide_museum, "Vuka Karadžića 3, Sremska Mitrovica",
                        R.string.guide_museum_detail, "Muzej Srema Vuka Karadžića 3 Sremska Mitrovica"),
                new Place(R.string.guide_square, "Žitni trg, Sremska Mitrovica", R.string.guide_square_detail,
                        "Žitni trg Sremska Mitrovica"),
                new Place(R.string.guest_tourist_office, "Masarikova 2a, Sremska Mitrovica",
                        R.string.guest_tourist_office_detail,
                        "Turistički info-centar Masarikova 2a Sremska Mitrovica")),
        /**
         * NATURE, like CITY, passes a route string as its third id. It is stored in the note field
         * like the notes of the other sections.
         */
        NATURE(R.string.guide_nature, R.string.guide_nature_hint, R.string.guide_nature_route,
                new Place(R.string.guide_quay, "Ribarske obale, Sremska Mitrovica", R.string.guide_quay_detail,
                        "Gradska plaža Sremska Mitrovica"),
                new Place(R.string.guide_reserve, "Zasavica", R.string.guide_reserve_detail,
                        "Vizitorski centar Zasavica"),
                new Place(R.string.guide_park, "Ležimir, Fruška gora", R.string.guide_park_detail,
                        "Izletište Ležimir Fruška gora")),
        DINING(R.string.guide_dining, R.string.guide_dining_hint, R.string.guide_dining_note,
                new Place(R.string.guide_posejdon, "Ribarske obale bb, Sremska Mitrovica",
                        R.string.guide_posejdon_detail, "Posejdon Resort Sremska Mitrovica"),
                new Place(R.string.guide_sojenica, "Ribarska obala bb, Sremska Mitrovica",
                        R.string.guide_sojenica_detail, "Restoran Sojenica Sremska Mitrovica"),
                new Place(R.string.guide_legat, "Stari Most, Sremska Mitrovica",
                        R.string.guide_legat_detail, "Restoran Legat Stari Most Sremska Mitrovica"),
                new Place(R.string.guide_diana, "Kralja Petra I 70, Sremska Mitrovica",
                        R.string.guide_diana_detail, "Restoran Diana Kralja Petra I 70 Sremska Mitrovica")),
        /**
         * Declaring HOTEL in the outer class before the enum lets this constant read it during
         * enum initialization.
         */
        PRACTICAL(R.string.guide_practical, R.string.guide_practical_hint, R.string.guide_practical_note,
                HOTEL,
                new Place(R.string.guide_pharmacy, "Laćarak / Sremska Mitrovica", R.string.guide_pharmacy_detail,
                        "Apoteka Laćarak Sremska Mitrovica"),
                new Place(R.string.guide_bus, "Sremska Mitrovica", R.string.guide_bus_detail,
                        "Autobuska stanica Sremska Mitrovica"),
                new Place(R.string.guide_train, "Sremska Mitrovica", R.string.guide_train_detail,
                        "Železnička stanica Sremska Mitrovica"));

        final int title;
        final int hint;
        final int note;
        /**
         * This is the varargs array the constructor received. It is stored without a copy, and its
         * order is the order of the arguments above.
         */
        final Place[] places;

        Section(int title, int hint, int note, Place... places) {
            this.title = title;
            this.hint = hint;
            this.note = note;
            this.places = places;
        }
    }

    static final class Place {
        final int title;
        final String address;
        final int detail;
        /**
         * The search query is kept apart from the displayed address. Several places share the same
         * short address, such as just the city name, so the query adds the venue name for a
         * precise map match.
         */
        final String mapQuery;

        Place(int title, String address, int detail, String mapQuery) {
            this.title = title;
            this.address = address;
            this.detail = detail;
            this.mapQuery = mapQuery;
        }

        /**
         * Builds a map-search address with api=1 and the query as parameters. Uri.Builder
         * percent-encodes the query, so spaces and letters such as ž are escaped rather than
         * breaking the URL.
         */
        String mapUrl() {
            return new Uri.Builder().scheme("https").authority("www.google.com")
                    .path("maps/search/").appendQueryParameter("api", "1")
                    .appendQueryParameter("query", mapQuery).build().toString();
        }
    }
}
