/*
 * Lists the sites titles come from, each constant carrying a short code and a built-in default
 * address. getUrl looks the address up in the app settings on every call, under the key "url_"
 * plus the constant's name, so a stored address replaces the default without a rebuild.
 */
package io.sa.moviesfree.api;

import unnamed.AppPrefs;

/**
 * The sources the app reads titles from: each with its short code (used in link labels) and its
 * site address, read from the settings ("url_" + name) with the real address as default.
 */
public enum AnimeSource {
    /**
     * Each pair is (code, default address). The codes shown here all differ from one another, so a
     * new constant needs a code that is not used yet.
     */
    ANIMEHAY("AH", "https://animehay.tv"),
    IMDB("IMDB", "https://www.imdb.com"),
    THEMOVIEDB("TMDB", "https://www.themoviedb.org"),
    PELISHOUSE("PH", "https://pelishouse.me"),
    PELISTGRATISHD("PGHD", "https://pelisgratishd.io"),
    PELISPLUSHD("PPHD", "https://pelisplushd.net"),
    PELISPLUS2("PP2", "https://pelisplus2.io"),
    REPELIS24("R24", "https://repelis24.co"),
    MIRADETODO("MDT", "https://miradetodo.net"),
    PELISGRATIS("PG", "https://pelisgratis.me"),
    GNULA("GN", "https://gnula.nu"),
    LOCOPELIS("LP", "https://locopelis.com"),
    INKAPELIS("IK", "https://inkapelis.me"),
    ELITESTREAM("ES", "https://elitestream.me"),
    PELICULAONLINEHD("POHD", "https://peliculaonlinehd.com"),
    PELISPEDIA("PPD", "https://pelispedia.de"),
    CINECALIDAD("CC", "https://cinecalidad.lol"),
    ARTEMISMOVIE("AM", "https://artemismovie.com"),
    MOVIEPRIME("MP", "https://movieprime.net"),
    PELIS28("P28", "https://pelis28.la"),
    PELISPLAY("PPL", "https://pelisplay.co"),
    PELISFLIX("PF", "https://pelisflix.li"),
    VERPELIS("VP", "https://verpelis.org"),
    CUEVANA("CV", "https://cuevana3.io"),
    PELISPLUSS("PPS", "https://pelispluss.net"),
    PELISPLUS("PPL2", "https://pelisplus.so"),
    PELICULASFLIX("PCF", "https://peliculasflix.co"),
    SERIESFLIX("SF", "https://seriesflix.co"),
    ENTREPELICULASYSERIES("EPS", "https://entrepeliculasyseries.nu");

    private final String animeSourceCode;
    private final String defaultUrl;

    AnimeSource(String animeSourceCode, String defaultUrl) {
        this.animeSourceCode = animeSourceCode;
        this.defaultUrl = defaultUrl;
    }

    public String getAnimeSourceCode() {
        return animeSourceCode;
    }

    /**
     * Returns the setting, or the default when it is unset or the settings are not available yet;
     * for example, CUEVANA reads "url_CUEVANA". Renaming a constant changes its key, and any
     * address stored under the old key is lost.
     */
    public String getUrl() {
        return AppPrefs.INSTANCE.url("url_" + name(), defaultUrl);
    }
}
