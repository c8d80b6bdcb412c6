package de.dalvono.huvam;

// Запоминает страницу, с которой ушли («Тут»), и пришедшую затем другую страницу («Туда»);
// toPage подтверждает только «Туда».
final class PageBack {
    private Object old;   // «Тут» = откуда ушли
    private Object heard; // «Туда» = куда пришли

    synchronized void loading(Object url) { old = url; heard = null; }   // перед каждой загрузкой

    synchronized void heard(Object url) {
        // Compared by reference: only the same object given to heard later counts in toPage, and
        // an equal but distinct object does not.
        if (url != null && url != old) heard = url;
    }

    synchronized boolean toPage(Object url) {
        return url != null && url == heard;
    }
}
