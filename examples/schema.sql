CREATE TABLE customers (
  id INTEGER NOT NULL,
  name VARCHAR(50) NOT NULL,
  city VARCHAR(50)
);

CREATE TABLE orders (
  id INTEGER NOT NULL,
  customer_id INTEGER NOT NULL,
  amount DECIMAL(10, 2)
);
