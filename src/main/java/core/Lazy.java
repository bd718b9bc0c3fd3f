package core;

import app.func.Producer;

/** Creates its value on the first getValue and returns the same object after that. */
public final class Lazy {
    private Producer producer;
    private Object value;

    public Lazy(Producer producer) {
        this.producer = producer;
    }

    public Object getValue() {
        if (producer != null) {
            value = producer.produce();
            producer = null;
        }
        return value;
    }
}
