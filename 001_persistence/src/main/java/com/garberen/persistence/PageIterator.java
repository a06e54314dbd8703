package com.garberen.persistence;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Pages through a listing: the first page, then on while the last call left a marker. The marker
 * names the last item served; the next page starts after it.
 */
public class PageIterator implements Iterable<PageIterator>
{
    private int _pageSize = Integer.MAX_VALUE;
    private String _marker;
    private String _prevMarker;
    private boolean _forward = true;

    public PageIterator pageSize(int pageSize) {
        _pageSize = pageSize;
        return this;
    }

    /**
     * false pages in reverse key order.
     */
    public PageIterator forward(boolean forward) {
        _forward = forward;
        return this;
    }

    public int getPageSize() {
        return _pageSize;
    }

    public boolean isForward() {
        return _forward;
    }

    public String getMarker() {
        return _marker;
    }

    public void setMarker(String marker) {
        _marker = marker;
    }

    public String getPrevMarker() {
        return _prevMarker;
    }

    public void setPrevMarker(String prevMarker) {
        _prevMarker = prevMarker;
    }

    @Override
    public Iterator<PageIterator> iterator() {
        return new Iterator<PageIterator>() {
            private boolean _first = true;

            @Override
            public boolean hasNext() {
                return _first || null != _marker;
            }

            @Override
            public PageIterator next() {
                if ( !hasNext() ) throw new NoSuchElementException();
                _first = false;
                return PageIterator.this;
            }
        };
    }
}
