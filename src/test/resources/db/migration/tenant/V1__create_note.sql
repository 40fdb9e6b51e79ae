CREATE TABLE note (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    created_at timestamp,
    updated_at timestamp,
    deleted_at timestamp,
    text varchar(255)
);
