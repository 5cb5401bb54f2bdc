/*
 * Mutable, serializable holder for a chosen payment: duration, current rate and total price. Its
 * setters return this for chaining, and setTotal sets the value getPrice reads.
 */
package ekwh.model;

import java.io.Serializable;

public class PaymentConfig implements Serializable {
  private Duration duration;
  private CurrentRate current;
  private double price;

  public Duration getDuration() {
    return duration;
  }

  public PaymentConfig setDuration(Duration duration) {
    this.duration = duration;
    return this;
  }

  public CurrentRate getCurrentRate() {
    return current;
  }

  public PaymentConfig setCurrent(CurrentRate current) {
    this.current = current;
    return this;
  }

  public double getPrice() {
    return price;
  }

  public PaymentConfig setTotal(double price) {
    this.price = price;
    return this;
  }
}
