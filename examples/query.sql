SELECT c.name, SUM(o.amount) AS total
FROM customers c JOIN orders o ON c.id = o.customer_id
WHERE o.amount > 10
GROUP BY c.name
