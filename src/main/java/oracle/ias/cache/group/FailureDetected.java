/*
 * Carries a failed member's address, which FailureDetector queues to each receiving queue inside a
 * GroupMessage.
 */
package oracle.ias.cache.group;

class FailureDetected {
  Address address;

  FailureDetected(Address a) {
    address = a;
  }

}
